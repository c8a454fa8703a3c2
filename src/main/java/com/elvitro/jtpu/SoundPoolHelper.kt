/*
 * Plays short raw-resource sounds through one shared SoundPool and reports resource durations,
 * caching both per resource ID in companion-level maps. The init block builds the pool the first
 * time the companion is used. playSound loads a sample on its first request and plays from the
 * cache after that. getAudioDuration measures each resource once with a temporary MediaPlayer.
 */
package com.elvitro.jtpu

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Build

class SoundPoolHelper {
    companion object {
        lateinit var soundPool: SoundPool
        /**
         * Maps a resource ID to the sample ID returned by SoundPool.load; the entry is stored as
         * soon as loading starts, before the sample is ready.
         */
        val soundMap: HashMap<Int, Int> = HashMap()
        val soundDurationMap: HashMap<Int, Int> = HashMap()

        init {
            soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val builder: SoundPool.Builder = SoundPool.Builder()
                // With one stream, at most one sound plays at a time.
                builder.setMaxStreams(1)
                //AudioAttributes是一个封装音频各种属性的方法
                val attrBuilder: AudioAttributes.Builder = AudioAttributes.Builder()
                attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC) //设置音频流的合适的属性
                builder.setAudioAttributes(attrBuilder.build()) //加载一个AudioAttributes
                builder.build()
            } else {
                // Pre-Lollipop constructor with the same single stream and music stream type; the
                // last argument is the sample-rate converter quality.
                SoundPool(
                    1,
                    AudioManager.STREAM_MUSIC,
                    0
                )
            }

        }

        fun playSound(soundResId: Int) {
            var soundId = soundMap[soundResId]
            if (soundId != null) {
                // Plays at full left and right volume, priority 1, no loop and normal rate.
                soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
            } else {
                // load() is asynchronous, so the first play happens in the completion listener. The
                // one listener serves every load, so it plays the sample that has just loaded.
                soundMap[soundResId] = soundPool.load(App.app, soundResId, 1)
                soundPool.setOnLoadCompleteListener(object : SoundPool.OnLoadCompleteListener {
                    override fun onLoadComplete(soundPool: SoundPool?, sampleId: Int, status: Int) {
                        soundPool?.play(sampleId, 1f, 1f, 1, 0, 1f)
                    }
                })
            }
        }

        fun getAudioDuration(context: Context, rawId: Int): Int {
            if (!soundDurationMap.containsKey(rawId)) {
                val uri =
                    Uri.parse("android.resource://" + context.packageName.toString() + "/" + rawId)
                val mediaPlayer = MediaPlayer()
                mediaPlayer.setDataSource(context, uri)
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
                mediaPlayer.prepare()
                // Duration is in milliseconds and is known here because prepare() ran
                // synchronously.
                soundDurationMap.put(rawId, mediaPlayer.duration)
                mediaPlayer.release()
            }
            // The branch above always fills this key, so the non-null assertion holds.
            return soundDurationMap[rawId]!!
        }
    }
}
