/*
 * Pushes each chunk through the demuxer, the H.264 or AAC parser and the per-series timestamp
 * unwrappers, and queues the resulting frames as track 1 or 2 blocks. The muxer opens once the
 * codec configs allow it, and the queue is written in batches of more than 200 blocks. Each batch
 * is sorted by DTS, and PTS is written relative to a base fixed at the first flush. Call
 * processChunk any number of times, then close once to drain the parsers and write the remaining
 * blocks.
 */
package com.caldano.app.utils.remux

import java.io.FileNotFoundException
import java.io.IOException
import kotlin.collections.ArrayDeque

/**
 * Streaming MPEG-TS -> MKV remuxer.
 * Feed TS chunks via processChunk(), then call close().
 */
class TsToMkvRemuxer @Throws(FileNotFoundException::class) constructor(outputPath: String) {
    private val demuxer = TsDemuxer()
    private val h264Parser = H264Parser()
    private val aacParser = AacParser()
    private val muxer = MkvMuxer(outputPath)

    /**
     * Once true it is never reset, so openMuxer becomes a no-op.
     */
    private var muxerOpened = false
    /**
     * Fixed at the first flush and never changed afterwards.
     */
    private var baseTimestamp: Long? = null
    /**
     * Holds blocks from both tracks in arrival order until a flush.
     */
    private val queue = ArrayDeque<QueuedBlock>()
    /**
     * Each unwrapper keeps its own last value, so the PTS and DTS series of each track wrap
     * independently.
     */
    private val videoPtsUnwrapper = TimestampUnwrapper()
    private val videoDtsUnwrapper = TimestampUnwrapper()
    private val audioPtsUnwrapper = TimestampUnwrapper()
    private val audioDtsUnwrapper = TimestampUnwrapper()

    fun processChunk(tsBytes: ByteArray) {
        val pesPackets = demuxer.process(tsBytes)
        for (pes in pesPackets) {
            when (pes.streamType) {
                0x1B -> {
                    // A null frame or one with empty data queues nothing.
                    val frame = h264Parser.processPes(pes.payload, pes.pts, pes.dts)
                    if (frame != null && frame.data.isNotEmpty()) {
                        val pts = videoPtsUnwrapper.unwrap(frame.pts)
                        val dts = videoDtsUnwrapper.unwrap(frame.dts)
                        queue.add(
                            QueuedBlock(
                                trackNumber = 1,
                                data = frame.data,
                                pts = pts,
                                dts = dts,
                                isKeyframe = frame.isKeyframe,
                            ),
                        )
                    }
                }
                0x0F -> {
                    // One PES can yield several frames; each is queued as a keyframe.
                    val frames = aacParser.processPes(pes.payload, pes.pts, pes.dts)
                    for (aac in frames) {
                        val pts = audioPtsUnwrapper.unwrap(aac.pts)
                        val dts = audioDtsUnwrapper.unwrap(aac.dts)
                        queue.add(
                            QueuedBlock(
                                trackNumber = 2,
                                data = aac.data,
                                pts = pts,
                                dts = dts,
                                isKeyframe = true,
                            ),
                        )
                    }
                }
                else -> { /* Unknown stream type — skip */ }
            }

            // Checked after every PES, so the muxer can open mid-chunk. For a video-only stream,
            // it opens when the queue first exceeds 200 blocks.
            openMuxer(oneTrackIsEnough = queue.size > 200)

            // Because flushes happen only above 200 blocks, DTS sorting spans one batch and not
            // the whole file.
            if (muxerOpened && queue.size > 200) {
                flushQueue()
            }
        }
    }

    @Throws(IOException::class)
    fun close() {
        // Flush any remaining partial PES data
        val frame = h264Parser.processPes(null, null, null)
        if (frame != null && frame.data.isNotEmpty()) {
            val pts = videoPtsUnwrapper.unwrap(frame.pts)
            val dts = videoDtsUnwrapper.unwrap(frame.dts)
            queue.add(
                QueuedBlock(
                    trackNumber = 1,
                    data = frame.data,
                    pts = pts,
                    dts = dts,
                    isKeyframe = frame.isKeyframe,
                ),
            )
        }
        for (aac in aacParser.processPes(null, null, null)) {
            val pts = audioPtsUnwrapper.unwrap(aac.pts)
            val dts = audioDtsUnwrapper.unwrap(aac.dts)
            queue.add(
                QueuedBlock(
                    trackNumber = 2,
                    data = aac.data,
                    pts = pts,
                    dts = dts,
                    isKeyframe = true,
                ),
            )
        }

        // A stream that never gave both configurations is written with the track it has. With
        // neither, queued blocks are discarded; the muxer's file is closed either way.
        openMuxer(oneTrackIsEnough = true)
        if (muxerOpened) flushQueue()
        muxer.close()
    }

    /**
     * True once the muxer has been opened with at least one track config.
     */
    val isOpened: Boolean get() = muxerOpened

    // The muxer opens once both the avcC and the AAC config exist, or with either alone once a
    // stream has shown only one of them for long enough; until then every block stays queued.
    // Missing values default to 1920x1080 and 2 channels.
    private fun openMuxer(oneTrackIsEnough: Boolean) {
        if (muxerOpened) return
        val avcc = h264Parser.buildAvcc()
        val aacConfig = aacParser.buildAudioSpecificConfig()
        if (avcc != null && aacConfig != null || oneTrackIsEnough && (avcc != null || aacConfig != null)) {
            val sps = h264Parser.spsInfo
            // Sample rate comes from aacParser even when there is no audio config, and a missing
            // frame rate is passed as 0.0.
            muxer.open(
                videoCodecPrivate = avcc,
                audioCodecPrivate = aacConfig,
                sampleRate = aacParser.getSamplingRate().toDouble(),
                channels = aacParser.channelConfiguration ?: 2,
                width = sps?.width ?: 1920,
                height = sps?.height ?: 1080,
                fps = sps?.fps ?: 0.0,
            )
            muxerOpened = true
        }
    }

    private fun flushQueue() {
        if (queue.isEmpty()) return
        if (baseTimestamp == null) {
            // For example, a first batch with a lowest DTS of 126000 gives base 126000, so a block
            // with PTS 129000 is written at 3000.
            baseTimestamp = queue.minOf { minOf(it.pts, it.dts) }
        }
        // Sorting by DTS interleaves the tracks in decode order; DTS is used only for this
        // ordering.
        val blocks = queue.sortedBy { it.dts }
        val base = checkNotNull(baseTimestamp)
        for (block in blocks) {
            // A block whose PTS falls below the base, for example from a later batch, is written
            // at 0.
            val normalizedPts = maxOf(0L, block.pts - base)
            muxer.writeBlock(block.trackNumber, block.data, normalizedPts, block.isKeyframe)
        }
        queue.clear()
    }
}
