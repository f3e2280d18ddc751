package app.database;

import a.a.b.i_2;

import android.support.annotation.IntRange;

import app.pager.ListListener;
import app.monitor.base.callback.ResultCallback;
import app.pager.ValueListener;

import com.brirotro.cardiacscout.model.Account;
import com.brirotro.cardiacscout.model.AppReportModel;
import com.brirotro.cardiacscout.model.EventModel;
import com.brirotro.cardiacscout.model.HealthData;
import com.brirotro.cardiacscout.model.NoteModel;
import com.brirotro.cardiacscout.model.TagModel;
import com.brirotro.sdk.model.Event;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cloud operations that report results through a listener or callback rather than a return value.
 * Every method takes a nullable owner as its first argument.
 */
public abstract interface CloudService
{
  public abstract void loadEvent(@Nullable i_2 owner, long id, @NotNull ValueListener<EventModel> listener);

  public abstract void loadText(@Nullable i_2 owner, @NotNull ValueListener<String> listener);

  public abstract void loadTags(@Nullable i_2 owner, @NotNull ListListener<TagModel> listener);

  /**
   * Both page and pageSize must be 1 or more, so paging starts at 1. The types array and the flag
   * are nullable, so callers may leave either filter unset.
   */
  public abstract void queryEvents(@Nullable i_2 owner, @NotNull Account account, long time, @IntRange(from = 1L) long page, @IntRange(from = 1L) long pageSize, @Nullable Event.EventType[] types, @Nullable Boolean flag, @NotNull ListListener<EventModel> listener);

  /**
   * Takes a nullable callback, so callers may pass null when they don't need the outcome, and
   * implementations must tolerate that.
   */
  public abstract void submitRange(@Nullable i_2 owner, @NotNull Account account, long start, long end, @Nullable ResultCallback callback);

  public abstract void loadHealthData(@Nullable i_2 owner, @NotNull Account account, long start, long end, @NotNull ListListener<HealthData> listener);

  public abstract void loadAccountEvent(@Nullable i_2 owner, @NotNull Account account, long id, @NotNull ValueListener<EventModel> listener);

  public abstract void loadEventsSince(@Nullable i_2 owner, @NotNull Account account, long time, @NotNull ListListener<EventModel> listener);

  /**
   * The listener is nullable here, while the load methods require one. A caller can save without
   * waiting for the stored account.
   */
  public abstract void saveAccount(@Nullable i_2 owner, @NotNull Account account, @Nullable ValueListener<Account> listener);

  public abstract void loadAllHealthData(@Nullable i_2 owner, @NotNull Account account, @NotNull ListListener<HealthData> listener);

  /**
   * loginType is required and the listener is optional. A login can be fired without observing the
   * returned account.
   */
  public abstract void login(@Nullable i_2 owner, @NotNull Account account, @NotNull Account.LoginType loginType, @Nullable ValueListener<Account> listener);

  /**
   * Both the account and the event are required to find the note.
   */
  public abstract void loadNote(@Nullable i_2 owner, @NotNull Account account, @NotNull EventModel event, @NotNull ValueListener<NoteModel> listener);

  public abstract void updateAccountText(@Nullable i_2 owner, @NotNull Account account, @NotNull String text, @Nullable ValueListener<Account> listener);

  public abstract void syncEventTypes(@Nullable i_2 owner, @NotNull Account account, @Nullable Event.EventType[] types, @Nullable ResultCallback callback);

  public abstract void sendReport(@Nullable i_2 owner, @NotNull AppReportModel report, @Nullable ResultCallback callback);

  public abstract void submitEvent(@Nullable i_2 owner, @NotNull EventModel event, @Nullable ResultCallback callback);

  public abstract void createEvent(@Nullable i_2 owner, @NotNull EventModel event, @Nullable ValueListener<EventModel> listener);

  public abstract void saveHealthData(@Nullable i_2 owner, @NotNull HealthData data, @Nullable ValueListener<HealthData> listener);

  public abstract void saveNote(@Nullable i_2 owner, @NotNull NoteModel note, @Nullable ValueListener<NoteModel> listener);

  /**
   * Unlike most write methods, this one requires a non-null callback.
   */
  public abstract void postString(@Nullable i_2 owner, @NotNull String text, @NotNull ResultCallback callback);

  public abstract void requestString(@Nullable i_2 owner, @NotNull String text, @NotNull ValueListener<String> listener);

  public abstract void submitStringPair(@Nullable i_2 owner, @NotNull String first, @NotNull String second, @NotNull ResultCallback callback);

  /**
   * Only the second string may be null. The first and third are required, and the callback is
   * optional.
   */
  public abstract void submitStrings(@Nullable i_2 owner, @NotNull String first, @Nullable String second, @NotNull String third, @Nullable ResultCallback callback);

  /**
   * The tags list itself must be non-null. An empty list is not ruled out by the signature.
   */
  public abstract void saveTags(@Nullable i_2 owner, @NotNull List<TagModel> tags, @Nullable ResultCallback callback);

  public abstract void clearRange(@Nullable i_2 owner, @NotNull Account account, long start, long end, @Nullable ResultCallback callback);

  public abstract void loadEvents(@Nullable i_2 owner, @NotNull Account account, long start, long end, @NotNull ListListener<EventModel> listener);

  public abstract void loadAccount(@Nullable i_2 owner, @NotNull Account account, @Nullable ValueListener<Account> listener);

  public abstract void updateEvent(@Nullable i_2 owner, @NotNull EventModel event, @Nullable ValueListener<EventModel> listener);

  public abstract void checkString(@Nullable i_2 owner, @NotNull String text, @NotNull ResultCallback callback);

  /**
   * Looks up an account by a string key instead of an Account object. The listener is required.
   */
  public abstract void loadAccountByKey(@Nullable i_2 owner, @NotNull String key, @NotNull ValueListener<Account> listener);

  public abstract void sendStrings(@Nullable i_2 owner, @NotNull String first, @NotNull String second, @NotNull String third, @NotNull ResultCallback callback);

  /**
   * Takes the batch as one list with one optional callback for the whole list, not one per item.
   */
  public abstract void uploadHealthData(@Nullable i_2 owner, @NotNull List<HealthData> list, @Nullable ResultCallback callback);

  public abstract void updateAccount(@Nullable i_2 owner, @NotNull Account account, @Nullable ValueListener<Account> listener);

  public abstract void removeEvent(@Nullable i_2 owner, @NotNull EventModel event, @Nullable ValueListener<EventModel> listener);

  public abstract void removeString(@Nullable i_2 owner, @NotNull String text, @NotNull ResultCallback callback);

  public abstract void uploadEvents(@Nullable i_2 owner, @NotNull List<EventModel> list, @Nullable ResultCallback callback);

  public abstract void uploadEvent(@Nullable i_2 owner, @NotNull EventModel event, @Nullable ValueListener<EventModel> listener);

  public abstract void syncHealthData(@Nullable i_2 owner, @NotNull List<HealthData> list, @Nullable ResultCallback callback);

  public abstract void confirmEvent(@Nullable i_2 owner, @NotNull EventModel event, @Nullable ValueListener<EventModel> listener);
}
