/*
 * Fetches an HLS master playlist and collects its subtitle renditions as a name-to-URI map. On
 * request it then fetches one rendition's playlist, and downloads and parses the subtitle segments
 * that playlist lists into a SubtitleFileList. Playlist downloads run on mLoader and come back
 * through onDownloadComplete, which parses the body according to mTaskType, the type set by the
 * most recent load call. Relative URIs are resolved against mLastFilePath, the directory of the
 * last playlist requested, so loadSubtitleOptions normally comes before loadSubtitleFileList.
 * Segment downloads belong to a SubtitleLoadTask, and starting either load cancels the current
 * one.
 */
package com.talnemex.utils.subtitles;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.http.OnDataLoadReadyListener;
import com.talnemex.utils.http.tasks.HttpTaskDownload;
import com.talnemex.utils.subtitles.SubtitleFileList.Subtitle;
import com.talnemex.utils.subtitles.SubtitleFileList.SubtitleChunk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class SubtitleDownloader implements OnDataLoadReadyListener
{
  private static final String CONTENT_LENGTH = "content-length";
  /**
   * Directory part of the last requested URL, ending in a slash; it is the base for relative
   * playlist and segment URIs.
   */
  private String mLastFilePath;
  private TaskType mTaskType;
  private SubtitleLoadTask mTask;
  /**
   * Rendition name to playlist URI; a TreeMap keeps the names sorted, and a repeated name keeps
   * only its last URI.
   */
  private TreeMap<String, String> mSubtitleOptions = new TreeMap<String, String>();
  /**
   * A single thread, so playlist downloads run one after another in submission order.
   */
  private final ExecutorService mLoader = Executors.newSingleThreadExecutor();
  private SubtitleListener mSubtitleListener;

  private enum TaskType
  {
    LOAD_SUBTITLE_OPTIONS, LOAD_SUBTITLE_FILE_LIST
  }

  public void setSubtitleListener(final SubtitleListener subtitleListener)
  {
    mSubtitleListener = subtitleListener;
  }

  public interface SubtitleListener
  {
    /**
     * @param map - key -&gt;name of subtitle, value -&gt;url for subtitle chunks list
     * 
     */
    public void onSubtitleListLoaded(TreeMap<String, String> map);

    public void onSubtitlesLoaded(SubtitleFileList subtitleFileList);
  }

  public void loadSubtitleOptions(final String mediaSource)
  {
    // Stops the segment downloads of an earlier rendition, so their replies are no longer counted.
    cancelSubtitlesLoadTask();
    mTaskType = TaskType.LOAD_SUBTITLE_OPTIONS;
    saveLastFilePath(mediaSource);
    startDownload(mediaSource);
  }

  public void loadSubtitleFileList(final String subtitlesPath)
  {
    cancelSubtitlesLoadTask();
    mTaskType = TaskType.LOAD_SUBTITLE_FILE_LIST;
    final String path = formAbsolutePath(mLastFilePath, subtitlesPath);
    // An unparsable URI stops here with nothing downloaded, though mTaskType and the cancelled
    // task have already changed.
    if (path == null)
    {
      return;
    }
    // Segment URIs are then resolved against the subtitle playlist's own directory.
    saveLastFilePath(path);
    startDownload(path);
  }

  @Override
  public void onDownloadComplete(final int statusCode, final HttpResponse httpResponse,
      final InputStream inputStream, final Bundle bundle)
  {
    // Missing or unsized replies are dropped without calling the listener.
    if (!checkBadResponse(inputStream, httpResponse))
    {
      switch (mTaskType)
      {
        case LOAD_SUBTITLE_OPTIONS:
          handleSubtitleOptions(inputStream);
          break;
        case LOAD_SUBTITLE_FILE_LIST:
          handleSubtitleFileList(inputStream);
          break;
      }
    }
  }

  private void submitSubtitlesLoadTask(List<String> subtitleChunks)
  {
    cancelSubtitlesLoadTask();
    // The task copies the path list and takes the base directory as it is now, so later loads
    // don't change what it downloads.
    mTask = new SubtitleLoadTask(subtitleChunks, mSubtitleListener, mLastFilePath);
    mTask.start();
  }

  private void cancelSubtitlesLoadTask()
  {
    if (mTask != null)
    {
      mTask.cancel();
      mTask = null;
    }
  }

  private void startDownload(String subtitlesPath)
  {
    HttpTaskDownload loaderTask = new HttpTaskDownload(subtitlesPath, null);
    loaderTask.setOnReadyListener(this);
    mLoader.submit(loaderTask);
  }

  private void saveLastFilePath(final String subtitlesPath)
  {
    mLastFilePath = subtitlesPath.substring(0, subtitlesPath.lastIndexOf("/") + 1);
  }

  /**
   * Returns subtitlesPath unchanged when it has a scheme, basePath plus subtitlesPath when it has
   * none, and null when it is not a valid URI.
   */
  private static String formAbsolutePath(final String basePath, final String subtitlesPath)
  {
    URI uri;
    try
    {
      uri = new URI(subtitlesPath);
    }
    catch (URISyntaxException e)
    {
      LogTv.e("SubtitleDownloader", e);
      return null;
    }
    String resultPath = subtitlesPath;
    if (!uri.isAbsolute())
    {
      resultPath = basePath + subtitlesPath;
    }
    return resultPath;
  }

  private static long timeStringToLong(final String timeStr)
  {
    // Parsing in UTC makes the Date's epoch millis equal the offset itself: "00:01:02.500" gives
    // 62500. A formatter per call suits the task's pool threads, as SimpleDateFormat is not
    // thread-safe.
    final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    Date date;
    // Stays -1 for any string the pattern rejects, such as a cue time written without hours.
    long result = -1;
    try
    {
      date = fmt.parse(timeStr);
      result = date.getTime();
    }
    catch (ParseException e)
    {
      e.printStackTrace();
    }

    return result;
  }

  private void handleSubtitleFileList(final InputStream inputStream)
  {
    String line, fragmentPath;
    List<String> subtitleChunksPathList = new ArrayList<String>();
    final InputStreamReader reader = new InputStreamReader(inputStream);
    final BufferedReader bufferedReader = new BufferedReader(reader);
    try
    {
      while ((line = bufferedReader.readLine()) != null)
      {
        // Only lines that start with #EXTINF: count, and the line right after each one is taken as
        // that segment's path.
        final String fragment = getTokenValue(line, EXTINF); // #EXTINF:info,name
        if (!TextUtils.isEmpty(fragment))
        {
          final String[] params = fragment.split(",");
          if (params.length > 0)
          {
            try
            {
              // Null at end of input; null and empty entries stay in the list and are skipped when
              // downloading.
              fragmentPath = bufferedReader.readLine(); // video fragment path
              subtitleChunksPathList.add(fragmentPath);
            }
            catch (NumberFormatException e)
            {
            }

          }
        }
      }
    }
    catch (IOException e)
    {
      LogTv.e(this, e);
    }
    finally
    {
      try
      {
        bufferedReader.close();
        reader.close();
      }
      catch (IOException e)
      {
      }
    }
    // Runs even after a read error, with whatever paths were read before it.
    submitSubtitlesLoadTask(subtitleChunksPathList);
  }

  private void handleSubtitleOptions(final InputStream inputStream)
  {
    String line;
    final InputStreamReader reader = new InputStreamReader(inputStream);
    final BufferedReader bufferedReader = new BufferedReader(reader);

    // A fresh map per load, so a map already handed to the listener is not modified by later
    // loads.
    mSubtitleOptions = new TreeMap<String, String>();
    try
    {
      while ((line = bufferedReader.readLine()) != null)
      {
        final String mediaFragment = getTokenValue(line, EXT_X_MEDIA);
        if (!TextUtils.isEmpty(mediaFragment))
        {
          String tagValue = getTagValue(mediaFragment, TAG_TYPE);
          // Example: #EXT-X-MEDIA:TYPE=SUBTITLES,NAME="English",URI="en.m3u8" adds English mapped
          // to en.m3u8; other rendition types and entries without a URI are skipped.
          if (TextUtils.equals(tagValue, TAG_VALUE_SUBTITLES))
          {
            tagValue = getTagValueQuoted(mediaFragment, TAG_NAME);
            String val = getTagValueQuoted(mediaFragment, TAG_URI);
            if (!TextUtils.isEmpty(val))
            {
              mSubtitleOptions.put(tagValue, val);
            }
          }
        }
      }
      // Reached only when the whole body was read; an IOException skips the callback.
      if (mSubtitleListener != null)
      {
        mSubtitleListener.onSubtitleListLoaded(mSubtitleOptions);
      }
    }
    catch (IOException e)
    {
    }
    finally
    {
      try
      {
        bufferedReader.close();
        reader.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  private static class SubtitleLoadTask implements Runnable, OnDataLoadReadyListener
  {
    /**
     * These five threads run both run() and the segment downloads it queues, so up to five
     * downloads go at once.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(5);
    private final SubtitleFileList subtitleFileList;
    private final ArrayList<String> chunks;
    private final SubtitleListener listener;
    /**
     * Fixed at construction, counting empty paths too; completion is declared once this many
     * replies have been handled.
     */
    private final int chunksNum;
    /**
     * Volatile because cancel() and the download threads that read it can be different threads.
     */
    private volatile boolean isFinished;
    /**
     * Changed only inside the synchronized handleChunk.
     */
    private int chunksLoaded = 0;
    private String remoteFilePath;

    public SubtitleLoadTask(List<String> chunks, final SubtitleListener l, final String remoteFilePath)
    {
      this.chunks = new ArrayList<String>(chunks);
      this.chunksNum = this.chunks.size();
      this.subtitleFileList = new SubtitleFileList();
      this.listener = l;
      this.remoteFilePath = remoteFilePath;
    }

    public void start()
    {
      executor.submit(this);
    }

    @Override
    public void run()
    {
      for (String url : chunks)
      {
        if (!TextUtils.isEmpty(url))
        {
          url = formAbsolutePath(remoteFilePath, url);
          final HttpTaskDownload loaderTask = new HttpTaskDownload(url, null);
          loaderTask.setOnReadyListener(this);
          executor.submit(loaderTask);
        }
      }
    }

    public void cancel()
    {
      // Later calls do nothing; shutdownNow interrupts running downloads and drops queued ones.
      if (!isFinished)
      {
        isFinished = true;
        executor.shutdownNow();
      }
    }

    public boolean incrementAndCheck()
    {
      boolean result = false;
      // After cancel no reply counts, so the listener cannot be notified twice.
      if (!isFinished)
      {
        chunksLoaded++;
        if (chunksLoaded >= chunksNum)
        {
          result = true;
        }
      }
      return result;
    }

    private SubtitleChunk handleSubtitlesFile(final InputStream inputStream)
    {
      String line, subtitleText;
      SubtitleChunk subtitleChunk = null;
      long startTime, endTime;

      final InputStreamReader reader = new InputStreamReader(inputStream);
      final BufferedReader bufferedReader = new BufferedReader(reader);
      subtitleChunk = new SubtitleChunk();
      try
      {
        while ((line = bufferedReader.readLine()) != null)
        {
          // Cue timing line, for example "00:00:01.000 --> 00:00:03.500 align:middle": splitting
          // on single spaces gives a start of 1000 and an end of 3500 ms, and any settings after
          // the end time are ignored.
          if (line.contains("-->"))
          {
            final String[] times = line.split(" ");
            if (times.length >= 3)
            {
              startTime = timeStringToLong(times[0]);
              endTime = timeStringToLong(times[2]);
              final StringBuilder sb = new StringBuilder();
              // Cue text runs to the next blank line or end of input, and each line is kept with a
              // trailing newline.
              while ((line = bufferedReader.readLine()) != null && !TextUtils.isEmpty(line))
              {
                sb.append(line).append("\n");
              }
              subtitleText = sb.toString();

              final Subtitle subtitle = new Subtitle(startTime, endTime, subtitleText);
              // Keyed by start time, so a cue with the same start as an earlier one replaces it.
              subtitleChunk.subtitles.put(startTime, subtitle);
            }
          }
        }
      }
      catch (IOException e)
      {
        LogTv.e(this, e);
      }
      finally
      {
        try
        {
          bufferedReader.close();
          reader.close();
        }
        catch (IOException e)
        {
        }
      }
      return subtitleChunk;
    }

    @Override
    public void onDownloadComplete(final int statusCode, final HttpResponse httpResponse,
        final InputStream inputStream, final Bundle bundle)
    {
      // A reply handled on a thread interrupted by cancel's shutdownNow is dropped uncounted; the
      // check also clears the flag.
      if (!Thread.interrupted())
      {
        // A bad reply still counts as handled, with an empty chunk.
        final SubtitleChunk chunk = checkBadResponse(inputStream, httpResponse)
            ? new SubtitleChunk() : handleSubtitlesFile(inputStream);
        if (handleChunk(chunk))
        {
          // Runs on a pool thread, once, when the last expected reply is counted; cancel then
          // stops the pool.
          listener.onSubtitlesLoaded(subtitleFileList);
          cancel();
        }
      }
    }

    @TargetApi(9)
    private synchronized boolean handleChunk(SubtitleChunk chunk)
    {
      // Empty chunks are not stored but still count toward completion.
      if (!chunk.subtitles.isEmpty())
      {
        subtitleFileList.addChunk(chunk);
        if (subtitleFileList.getStartPosition() == -1)
        {
          // Comes from the first non-empty chunk handled, which with parallel downloads follows
          // completion order rather than playlist order.
          subtitleFileList.setStartPosition(chunk.subtitles.firstEntry().getValue().startTime);
        }
      }
      return incrementAndCheck();
    }

  }

  private static String getTagValue(final String mediaFragment, final String tagForGet)
  {
    // The value runs to the next comma or the end of the line: TYPE in "TYPE=SUBTITLES,NAME=x"
    // gives SUBTITLES, and the first match wins.
    final Pattern p = Pattern.compile("\\b" + tagForGet + "=([^,]+)(,|$)");
    final Matcher m = p.matcher(mediaFragment);
    return m.find() ? m.group(1) : null;
  }

  private static String getTagValueQuoted(final String mediaFragment, final String tagForGet)
  {
    // Like getTagValue, but the value sits between double quotes, which are left out; a quoted
    // value containing a comma does not match and gives null.
    final Pattern p = Pattern.compile("\\b" + tagForGet + "=\"([^,]+)\"(,|$)");
    final Matcher m = p.matcher(mediaFragment);
    return m.find() ? m.group(1) : null;
  }

  private static String getTokenValue(final String data, final String tagName)
  {
    String fragment = null;
    if (data != null && tagName != null)
    {
      // When data starts with tagName, returns the text after its last occurrence: "#EXTINF:10.0,"
      // gives "10.0,". Otherwise it returns null.
      if (data.startsWith(tagName))
      {
        final int index = data.lastIndexOf(tagName);
        if (index != -1 && data.length() >= tagName.length() + index)
        {
          fragment = data.substring(tagName.length() + index);
          fragment = new String(fragment);
        }
      }
    }
    return fragment;
  }

  private static boolean checkBadResponse(final InputStream inputStream, final HttpResponse httpResponse)
  {
    // A reply is usable only with a stream and a Content-Length header above zero; without that
    // header it counts as bad even when it has a body.
    boolean isBadResponse = true;
    if (inputStream != null)
    {
      final Header contentLength = httpResponse.getFirstHeader(CONTENT_LENGTH);
      if (contentLength != null)
      {
        final int length = Integer.parseInt(contentLength.getValue());
        if (length > 0)
        {
          isBadResponse = false;
        }
      }
    }

    return isBadResponse;
  }

  /**
   * Attribute names and values matched inside #EXT-X-MEDIA lines; the two line prefixes include
   * the colon, so getTokenValue returns just what follows it.
   */
  private static final String TAG_VALUE_SUBTITLES = "SUBTITLES";

  private static final String TAG_TYPE = "TYPE";

  private static final String TAG_URI = "URI";

  private static final String TAG_NAME = "NAME";

  private static final String EXT_X_MEDIA = "#EXT-X-MEDIA:";

  private static final String EXTINF = "#EXTINF:";
}
