/*
 * Declares the asynchronous calls the app makes to its cloud backend, judged by their signatures:
 * accounts, events, health data, tags, notes, passwords, feedback and device lookups. No call
 * returns a value. Each hands its outcome to its last argument: a ValueListener for one object, a
 * ListListener for a list, or a Loader where no value comes back. Every call takes a nullable
 * LifecycleOwner first, so a caller may pass its lifecycle or null. Where the callback parameter
 * is marked nullable, a caller may pass none.
 */
package app.database;

import android.arch.lifecycle.LifecycleOwner;

import android.support.annotation.IntRange;

import app.pager.ListListener;
import app.pager.Loader;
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

public abstract interface CloudService
{
  /**
   * Looks an event up by id alone, with no Account, unlike getEvent further down, which takes both
   * an Account and an id.
   */
  public abstract void getEventById(@Nullable LifecycleOwner owner, long id, @NotNull ValueListener<EventModel> listener);

  public abstract void getServerTime(@Nullable LifecycleOwner owner, @NotNull ValueListener<String> listener);

  public abstract void getTags(@Nullable LifecycleOwner owner, @NotNull ListListener<TagModel> listener);

  /**
   * Page and pageSize are annotated to start at 1, so the first page is page 1, not 0. The types
   * array may be null, and flag is a nullable Boolean, so it has three states: true, false and
   * null.
   */
  public abstract void queryEvents(@Nullable LifecycleOwner owner, @NotNull Account account, long time, @IntRange(from = 1L) long page, @IntRange(from = 1L) long pageSize, @Nullable Event.EventType[] types, @Nullable Boolean flag, @NotNull ListListener<EventModel> listener);

  /**
   * The range is given as two long bounds next to the Account, and the Loader is nullable. This is
   * the same parameter list as deleteEventsInRange.
   */
  public abstract void deleteEvent(@Nullable LifecycleOwner owner, @NotNull Account account, long start, long end, @Nullable Loader callback);

  public abstract void getHealthData(@Nullable LifecycleOwner owner, @NotNull Account account, long start, long end, @NotNull ListListener<HealthData> listener);

  public abstract void getEvent(@Nullable LifecycleOwner owner, @NotNull Account account, long id, @NotNull ValueListener<EventModel> listener);

  public abstract void getEvents(@Nullable LifecycleOwner owner, @NotNull Account account, long time, @NotNull ListListener<EventModel> listener);

  /**
   * The listener is nullable here, so the call can be made for its effect alone, without receiving
   * the resulting Account.
   */
  public abstract void getAccount(@Nullable LifecycleOwner owner, @NotNull Account account, @Nullable ValueListener<Account> listener);

  public abstract void getAccountHealthData(@Nullable LifecycleOwner owner, @NotNull Account account, @NotNull ListListener<HealthData> listener);

  /**
   * loginType picks one of the Account.LoginType values, and the resulting Account arrives through
   * the optional listener.
   */
  public abstract void login(@Nullable LifecycleOwner owner, @NotNull Account account, @NotNull Account.LoginType loginType, @Nullable ValueListener<Account> listener);

  public abstract void addNote(@Nullable LifecycleOwner owner, @NotNull Account account, @NotNull EventModel event, @NotNull ValueListener<NoteModel> listener);

  public abstract void register(@Nullable LifecycleOwner owner, @NotNull Account account, @NotNull String text, @Nullable ValueListener<Account> listener);

  public abstract void uploadEvents(@Nullable LifecycleOwner owner, @NotNull Account account, @Nullable Event.EventType[] types, @Nullable Loader callback);

  public abstract void reportApp(@Nullable LifecycleOwner owner, @NotNull AppReportModel report, @Nullable Loader callback);

  public abstract void removeEvent(@Nullable LifecycleOwner owner, @NotNull EventModel event, @Nullable Loader callback);

  public abstract void markEvent(@Nullable LifecycleOwner owner, @NotNull EventModel event, @Nullable ValueListener<EventModel> listener);

  public abstract void saveHealthData(@Nullable LifecycleOwner owner, @NotNull HealthData data, @Nullable ValueListener<HealthData> listener);

  public abstract void updateNote(@Nullable LifecycleOwner owner, @NotNull NoteModel note, @Nullable ValueListener<NoteModel> listener);

  /**
   * This Loader is non-null, as are those of changePassword, sendEmail, loginWithPhone and
   * unbindDevice. The other Loader parameters in this interface accept null.
   */
  public abstract void resetPassword(@Nullable LifecycleOwner owner, @NotNull String text, @NotNull Loader callback);

  public abstract void getDeviceInfo(@Nullable LifecycleOwner owner, @NotNull String text, @NotNull ValueListener<String> listener);

  public abstract void changePassword(@Nullable LifecycleOwner owner, @NotNull String first, @NotNull String second, @NotNull Loader callback);

  /**
   * Only the second string may be null; the first and third are required.
   */
  public abstract void submitFeedback(@Nullable LifecycleOwner owner, @NotNull String first, @Nullable String second, @NotNull String third, @Nullable Loader callback);

  public abstract void deleteTags(@Nullable LifecycleOwner owner, @NotNull List<TagModel> tags, @Nullable Loader callback);

  /**
   * The signature fixes neither the units of start and end nor whether either bound is inclusive.
   */
  public abstract void deleteEventsInRange(@Nullable LifecycleOwner owner, @NotNull Account account, long start, long end, @Nullable Loader callback);

  public abstract void getEventsInRange(@Nullable LifecycleOwner owner, @NotNull Account account, long start, long end, @NotNull ListListener<EventModel> listener);

  public abstract void logout(@Nullable LifecycleOwner owner, @NotNull Account account, @Nullable ValueListener<Account> listener);

  public abstract void uploadEvent(@Nullable LifecycleOwner owner, @NotNull EventModel event, @Nullable ValueListener<EventModel> listener);

  public abstract void sendEmail(@Nullable LifecycleOwner owner, @NotNull String text, @NotNull Loader callback);

  public abstract void findAccount(@Nullable LifecycleOwner owner, @NotNull String key, @NotNull ValueListener<Account> listener);

  public abstract void loginWithPhone(@Nullable LifecycleOwner owner, @NotNull String first, @NotNull String second, @NotNull String third, @NotNull Loader callback);

  /**
   * uploadHealthData and syncHealthData share the same shape: a list of HealthData plus an
   * optional Loader.
   */
  public abstract void uploadHealthData(@Nullable LifecycleOwner owner, @NotNull List<HealthData> list, @Nullable Loader callback);

  public abstract void refreshAccount(@Nullable LifecycleOwner owner, @NotNull Account account, @Nullable ValueListener<Account> listener);

  public abstract void archiveEvent(@Nullable LifecycleOwner owner, @NotNull EventModel event, @Nullable ValueListener<EventModel> listener);

  public abstract void unbindDevice(@Nullable LifecycleOwner owner, @NotNull String text, @NotNull Loader callback);

  public abstract void deleteEvents(@Nullable LifecycleOwner owner, @NotNull List<EventModel> list, @Nullable Loader callback);

  public abstract void restoreEvent(@Nullable LifecycleOwner owner, @NotNull EventModel event, @Nullable ValueListener<EventModel> listener);

  public abstract void syncHealthData(@Nullable LifecycleOwner owner, @NotNull List<HealthData> list, @Nullable Loader callback);

  public abstract void confirmEvent(@Nullable LifecycleOwner owner, @NotNull EventModel event, @Nullable ValueListener<EventModel> listener);
}
