/*
 * Holds downloaded subtitle cues in two levels of TreeMap, so both levels iterate in time order:
 * chunks are keyed by the start time of their first cue, and cues within a chunk by their own
 * start time. addChunk stores only non-empty chunks, and the start position stays -1 until a
 * caller sets it. iteratorFromPosition returns a cursor that walks cues from a playback position
 * onward, moving to the next chunk's cues when the current ones run out.
 */
package com.talnemex.utils.subtitles;

import android.annotation.TargetApi;

import com.talnemex.utils.LogTv;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SubtitleFileList implements Serializable
{
  private static final long serialVersionUID = -600053774720254107L;
  private TreeMap<Long, SubtitleChunk> mChunkMap = new TreeMap<Long, SubtitleChunk>();
  /**
   * -1 means unset; positions below the start position make the iterator begin at the first chunk.
   */
  private long mStartPosition = -1;

  public int getChunksCount()
  {
    return mChunkMap.size();
  }

  public void setStartPosition(long pos)
  {
    mStartPosition = pos;
  }

  public long getStartPosition()
  {
    return mStartPosition;
  }

  @TargetApi(9)
  public void addChunk(SubtitleChunk chunk)
  {
    LogTv.d(this, " SubtitleFileList this ", this, " size = ", mChunkMap.size(),
            " adding chunk ");
    // An empty chunk is ignored; a chunk whose first start time matches a stored one replaces it.
    if (!chunk.subtitles.isEmpty())
      mChunkMap.put(chunk.subtitles.firstEntry().getKey(), chunk);
  }

  public static class SubtitleChunk implements Serializable
  {
    private static final long serialVersionUID = 5612610774613743885L;
    /**
     * Package-private so the downloader can fill it; cues are keyed by start time in milliseconds.
     */
    TreeMap<Long, Subtitle> subtitles = new TreeMap<Long, Subtitle>();
  }

  public static class Subtitle implements Serializable
  {
    private static final long serialVersionUID = -7800450320306920079L;
    public long startTime;
    public long endTime;
    public String text;

    Subtitle(long startTime, long endTime, String text)
    {
      this.startTime = startTime;
      this.endTime = endTime;
      this.text = text;
    }
  }

  public Iterator<Map.Entry<Long, SubtitleChunk>> chunkIterator()
  {
    // Iterates the live map in ascending first-start order rather than a copy.
    return mChunkMap.entrySet().iterator();
  }

  public Iterator<Subtitle> iteratorFromPosition(long position)
  {
    return new SubtitleIterator(position);
  }

  private class SubtitleIterator implements Iterator<Subtitle>
  {

    /**
     * Chunks still to visit, while subtitlesIterator holds the current chunk's cues; either may be
     * null, which hasNext and next treat as exhausted.
     */
    private Iterator<SubtitleChunk> chunksIterator;
    private Iterator<Subtitle> subtitlesIterator;

    @TargetApi(9)
    private SubtitleIterator(long position)
    {
      Long key;

      LogTv.d(this, "SubtitleIterator called with position ", position, " chunks map size ",
              mChunkMap.size());

      // While the start position is unset at -1, only negative positions take this branch.
      if (position < mStartPosition)
      {
        LogTv.d(this, "Position less than start position! " + mStartPosition);

        chunksIterator = mChunkMap.values().iterator();
        if (chunksIterator.hasNext())
        {
          SubtitleChunk chunk = chunksIterator.next();
          subtitlesIterator = chunk.subtitles.values().iterator();
        }
      }
      else
      {
        // The chunk whose first cue starts at or before the position; when there is none, the
        // position precedes every chunk, both iterators stay null and nothing is returned.
        key = mChunkMap.floorKey(position);
        if (key != null)
        {
          final Collection<SubtitleChunk> chunks = mChunkMap.tailMap(key).values();

          chunksIterator = chunks.iterator();
          if (chunksIterator != null && chunksIterator.hasNext())
          {
            SubtitleChunk chunk = chunksIterator.next();

            LogTv.d(this, "SubtitleIterator() : chunk found:  ", chunk, " key =  ", key,
                    " subtitles = ", chunk.subtitles, "subtitles size = ", chunk.subtitles.size());

            // The position falls inside this chunk, so iteration starts from the last cue that
            // begins at or before it. Example: with cues at 1000, 4000 and 8000, position 5000
            // yields 4000 and 8000, then the later chunks.
            if (chunk.subtitles.firstEntry().getKey() < position)
            {
              key = chunk.subtitles.floorKey(position);
              if (key != null)
              {
                final Collection<Subtitle> subtitles = chunk.subtitles.tailMap(key).values();
                subtitlesIterator = subtitles.iterator();
                if (subtitlesIterator == null)
                  LogTv.d(this, "Oops. subtitles iterator == null position = "
                          + position);
              }
            }
            else
            {
              // Position lies exactly on a chunk start; iteration restarts from the previous
              // chunk, whose subtitles are loaded by next() once the empty iterator is used up.
              // Without a previous chunk, iteration starts from this chunk's subtitles.
              subtitlesIterator = chunk.subtitles.values().iterator();
              if (key > 0)
              {
                Long subKey = mChunkMap.floorKey(key - 1);
                if (subKey != null)
                {
                  subtitlesIterator = Collections.<Subtitle> emptyList().iterator();
                  final Collection<SubtitleChunk> chunks2 = mChunkMap.tailMap(subKey).values();
                  chunksIterator = chunks2.iterator();
                  if (chunksIterator.hasNext())
                  {
                    // The previous chunk is taken off chunksIterator here only for logging, so the
                    // first next() call loads the chunk at the position, starting from its first
                    // cue.
                    chunk = chunksIterator.next();

                    LogTv.d(this, "SubtitleIterator() : pause between chunks, previous chunk found:  ",
                            chunk, " key =  ", subKey, " subtitles = ", chunk.subtitles,
                            "subtitles size = ", chunk.subtitles.size());
                  }
                }
              }
              else
                LogTv.e(this, "shouldn't be here!");
            }
          }
        }
      }
    }

    @Override
    public boolean hasNext()
    {
      LogTv.d(this, "hasNext(): subtitlesIterator ",
              (subtitlesIterator != null) ? subtitlesIterator.hasNext()
                      : subtitlesIterator, " chunksIterator ",
              (chunksIterator != null) ? chunksIterator.hasNext() : chunksIterator);
      // True while the current chunk has cues left or any chunk remains; stored chunks are never
      // empty, so a remaining chunk always yields a cue.
      return mChunkMap == null ? false : (subtitlesIterator != null && subtitlesIterator
              .hasNext()) ? true
              : ((chunksIterator != null && chunksIterator.hasNext()) ? true : false);
    }

    @Override
    public Subtitle next()
    {
      // Returns null rather than throwing once every cue has been returned.
      Subtitle subtitle = null;

      if (subtitlesIterator != null && subtitlesIterator.hasNext())
      {
        subtitle = subtitlesIterator.next();
      }
      else
      {
        if (chunksIterator != null && chunksIterator.hasNext())
        {
          SubtitleChunk chunk = chunksIterator.next();
          subtitlesIterator = chunk.subtitles.values().iterator();
          if (subtitlesIterator.hasNext())
          {
            subtitle = subtitlesIterator.next();
          }
          else
          {
            LogTv.d(this, "next(): New chunk without subtitles! Shouldn't be here");
          }
        }
        else
        {
          LogTv.d(this, "next(): End of chunks, returning null");
        }
      }
      return subtitle;
    }

    @Override
    public void remove()
    {
      // Read-only: the maps cannot be changed through this iterator.
      throw new UnsupportedOperationException();
    }
  }
}
