/*
 * Polls the relay in the background for packets addressed to this device and raises a notification
 * when one arrives. schedule registers a persisted job that needs a network and repeats every 15
 * minutes. onStartJob hands the work to a worker thread, and check pages through the relay from a
 * stored cursor. The bgCursor preference is shared with RelayPlugin, which advances it on
 * foreground fetches and resets it when the address changes. Only four-character tag prefixes go
 * to the relay; each returned packet's full tag is recomputed locally and compared with the local
 * tags.
 */
package app.drasatia.messenger;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sprawdzanie przekaźnika w tle.
 *
 * JobScheduler: zadanie okresowe co 15 minut, wymaga sieci i przetrwa restart
 * urządzenia (setPersisted). Przekaźnik jest odpytywany prefiksami moich tagów,
 * a każdy zwrócony pakiet sprawdzany jest natywnie przez packetTag.
 *
 * Wykryta wiadomość do mnie → powiadomienie systemowe.
 */
public class RelayJob extends JobService {

  private static final String TAG = "DrasatiaRelay";
  // Identyfikator zadania w JobScheduler.
  static final int JOB_ID = 19538;

  /**
   * Planuje okresowe zadanie tła.
   * setPersisted → zadanie przetrwa restart urządzenia.
   */
  static void schedule(Context ctx) {
    // Scheduling with the same JOB_ID replaces the existing job. Any failure is only logged, so
    // callers such as RelayPlugin.configure still complete.
    try {
      JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      if (js == null) return;
      js.schedule(
        new JobInfo.Builder(JOB_ID, new ComponentName(ctx, RelayJob.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPeriodic(15 * 60 * 1000L)
          .setPersisted(true)
          .build()
      );
    } catch (Exception e) {
      Log.w(TAG, "harmonogram: " + e.getMessage());
    }
  }

  /** Anuluje zadanie tła. */
  static void cancel(Context ctx) {
    try {
      JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      if (js != null) js.cancel(JOB_ID);
    } catch (Exception ignored) {}
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    Context ctx = getApplicationContext();
    // Settings are re-read on every run, so turning off the relay or background mode takes effect
    // at the next run. Returning false tells the system that no work is pending.
    if (!RelayPlugin.enabled(ctx) || !RelayPlugin.background(ctx)) return false;
    // The HTTPS calls must stay off the thread that calls onStartJob. Returning true keeps the job
    // running until jobFinished, which asks for no retry; the periodic schedule still applies.
    new Thread(() -> {
      try {
        check(ctx);
      } catch (Exception e) {
        Log.w(TAG, "sprawdzenie: " + e.getMessage());
      }
      jobFinished(params, false);
    }, "drasatia-relay").start();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return true;  // system przerwał zadanie — poproś o ponowienie
  }

  /**
   * Przechodzi po stronach przekaźnika (najwyżej 10) od zapisanego kursora.
   * Kursor zawsze idzie do przodu i jest zapisywany na końcu; jeśli wśród
   * pakietów był taki z moim tagiem, pokazuję powiadomienie.
   */
  static void check(Context ctx) throws Exception {
    Set<String> mine = MeshService.myTags(ctx);
    if (mine.isEmpty()) return;

    Set<String> prefixes = new LinkedHashSet<>();
    // Each tag must be at least four characters long. The set merges duplicate prefixes, so two
    // tags that both start with abcd send a single abcd.
    for (String t : mine) prefixes.add(t.substring(0, 4));

    String url = RelayPlugin.url(ctx);
    long cursor = RelayPlugin.prefs(ctx).getLong("bgCursor", 0);

    boolean hit = false;
    // At most 10 pages per run. The loop also stops when n does not move past the cursor, or when
    // m is false.
    for (int page = 0; page < 10; page++) {
      JSONObject r = RelayPlugin.fetchOnce(url, prefixes, cursor);
      JSONArray items = r.optJSONArray("i");
      if (items != null) {
        for (int i = 0; i < items.length(); i++) {
          String tag = MeshEngine.packetTag(items.getJSONArray(i).getString(1));
          if (tag != null && mine.contains(tag)) hit = true;
        }
      }
      long next = r.optLong("n", cursor);
      if (next <= cursor) break;
      cursor = next;
      if (!r.optBoolean("m")) break;
    }
    // The cursor is saved even when nothing matched, so pages already seen are skipped next run.
    // An exception earlier skips this save, and the next run starts again from the old cursor.
    // rememberCursor keeps a reset or a further fetch made during this run.
    RelayPlugin.rememberCursor(ctx, url, cursor);
    if (hit) Notifier.newMessage(ctx);
  }
}
