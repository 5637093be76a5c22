/*
 * Bundles several unrelated interface implementations behind two untyped fields, options and
 * logger, which are filled by whichever constructor is used. Each method casts those fields to the
 * types it needs, so calling a method whose casts do not match the stored objects throws
 * ClassCastException. The Sentry part gates diagnostic logging on SentryOptions and keeps counters
 * of dropped data per reason and category. Lost envelopes, items and events increment those
 * counters, and attachReportToEnvelope drains them into a client report appended to an outgoing
 * envelope. The remaining methods turn the stored pairs into tasks, clients and cached bytes.
 */
package io.sentry;

import android.content.Context;
import android.util.Pair;

import androidx.emoji2.text.EmojiProcessor;

import com.android.billingclient.api.zzce;
import com.blueconic.impl.b$a;
import com.google.ads.mediation.zzd;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.internal.ads.zzew;
import com.google.android.gms.internal.ads.zzfu;
import com.google.android.gms.internal.ads.zzgv;
import com.google.android.gms.internal.ads.zzgw;
import com.google.android.gms.internal.ads.zzhd;
import com.google.android.gms.internal.ads.zzhj;
import com.google.android.gms.internal.ads.zzlk;
import com.google.android.gms.internal.ads.zzlo;
import com.google.android.gms.internal.ads.zzlp;
import com.google.android.gms.internal.ads.zzlv;
import com.google.android.gms.internal.ads.zzlx;
import com.google.android.gms.internal.ads.zzrk;
import com.google.android.gms.internal.ads.zzrt;
import com.google.android.gms.internal.ads.zzui;
import com.google.android.gms.internal.ads.zzun;
import com.google.android.gms.internal.ads.zzur;
import com.google.android.gms.internal.ads.zzvb;
import com.google.android.gms.internal.appset.zzp;
import com.google.android.gms.internal.measurement.zzaq;
import com.google.android.gms.internal.measurement.zzbm;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.zzw;
import com.google.android.play.core.appupdate.internal.zzaf;
import com.google.android.play.core.appupdate.zzk;
import com.google.android.play.core.appupdate.zzr;
import com.google.android.play.core.appupdate.zzt;

import io.sentry.clientreport.ClientReport;
import io.sentry.clientreport.ClientReportKey;
import io.sentry.clientreport.DiscardReason;
import io.sentry.clientreport.DiscardedEvent;
import io.sentry.clientreport.IClientReportRecorder;
import io.sentry.util.Objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

public final class DiagnosticLogger implements zzgv, zzvb, zzrt, AppSetIdClient, zzbm, zzaf, ILogger, IClientReportRecorder {
   /**
    * This pairing is read by zzf and the zzae to zzai callbacks: options holds the zzlv to search,
    * and logger holds the zzlx whose zzi field receives posted tasks.
    */
   public DiagnosticLogger(zzlx logger, zzlv options) {
      this.logger = logger;
      this.options = options;
   }

   /**
    * Options must be non-null; a null logger makes the log overloads do nothing.
    */
   public DiagnosticLogger(SentryOptions options, ILogger logger) {
      this.options = (SentryOptions) Objects.requireNonNull(options, "SentryOptions is required.");
      this.logger = logger;
   }

   /**
    * Stores any pair without checks. zza(zzaq), for instance, needs a String logger together with
    * SentryClient options, a pairing that only this constructor can supply.
    */
   public DiagnosticLogger(Object options, Object logger) {
      this.options = options;
      this.logger = logger;
   }

   /**
    * Client-report pairing: the counter methods read the b map of the b$a held in logger, keyed by
    * ClientReportKey with AtomicLong values.
    */
   public DiagnosticLogger(SentryOptions options) {
      this.options = options;
      this.logger = new b$a();
   }

   /**
    * With options null, getBytes goes straight to calling logger as a Callable.
    */
   public DiagnosticLogger(Object logger) {
      this.logger = logger;
   }

   /**
    * Selector 4 gives the pairing read by getAppSetIdInfo, a zzp plus the shared EmojiProcessor.
    * Any other value gives the pairing read by zza_4, the application context plus a zzrk(6).
    */
   public DiagnosticLogger(Context context, int i) {
      switch(i) {
      case 4:
         GoogleApiAvailabilityLight googleApiAvailabilityLight = GoogleApiAvailabilityLight.zza;
         options = new zzp(context, googleApiAvailabilityLight);
         EmojiProcessor emojiProcessor;
         // Shared instance, created lazily on first use
         synchronized (EmojiProcessor.class) {
            if (EmojiProcessor.zza == null) {
               EmojiProcessor.zza = new EmojiProcessor(context.getApplicationContext(), 1);
            }
            emojiProcessor = EmojiProcessor.zza;
         }
         this.logger = emojiProcessor;
         break;
      default:
         zzrk config = new zzrk(6);
         this.options = context.getApplicationContext();
         this.logger = config;
      }
   }

   /**
    * For example, Event maps to Error and UserFeedback maps to UserReport; any type not listed,
    * null included, falls to Default.
    */
   public static DataCategory categoryFromItemType(SentryItemType itemType) {
      return SentryItemType.Event.equals(itemType) ? DataCategory.Error : (SentryItemType.Session.equals(itemType) ? DataCategory.Session : (SentryItemType.Transaction.equals(itemType) ? DataCategory.Transaction : (SentryItemType.UserFeedback.equals(itemType) ? DataCategory.UserReport : (SentryItemType.Profile.equals(itemType) ? DataCategory.Profile : (SentryItemType.Attachment.equals(itemType) ? DataCategory.Attachment : DataCategory.Default)))));
   }

   @Override
   public void log(SentryLevel level, String message, Object... args) {
      ILogger logger = (ILogger)this.logger;
      if (logger != null) {
         // All three overloads drop the message when the delegate is null or isEnabled rejects the
         // level.
         if (this.isEnabled(level)) {
            logger.log(level, message, args);
         }

      }
   }

   @Override
   public void log(SentryLevel level, String message, Throwable throwable) {
      ILogger logger = (ILogger)this.logger;
      if (logger != null) {
         if (this.isEnabled(level)) {
            logger.log(level, message, throwable);
         }

      }
   }

   @Override
   public void log(SentryLevel level, Throwable throwable, String message, Object... args) {
      ILogger logger = (ILogger)this.logger;
      if (logger != null) {
         if (this.isEnabled(level)) {
            logger.log(level, throwable, message, args);
         }

      }
   }

   @Override
   public SentryClient zza(zzaq event) {
      // Hands the event and the String in logger to the SentryClient in options, then returns that
      // same client.
      String dsn = (String)this.logger;
      SentryClient sentryClient = (SentryClient)this.options;
      sentryClient.zza(dsn, event);
      return sentryClient;
   }

   @Override
   public zzgw zza_4() {
      // Needs the non-4 Context constructor pairing: the timeouts and listener come from the zzrk,
      // and the context comes from options.
      zzrk config = (zzrk)this.logger;
      int connectTimeoutMs = config.zzd;
      int readTimeoutMs = config.zze;
      zzce listener = (zzce)config.zzc;
      zzhj upstream = new zzhj((String)null, connectTimeoutMs, readTimeoutMs, false, listener);
      Context context = (Context)this.options;
      return new zzhd(context, upstream);
   }

   @Override
   public zzw getAppSetIdInfo() {
      zzw appSetIdInfo = ((zzp)this.options).getAppSetIdInfo();
      zzd continuation = new zzd(26, this);
      // getClass here only forces a NullPointerException if the task is null, before a
      // continuation is chained on the main thread.
      appSetIdInfo.getClass();
      Executor mainThread = TaskExecutors.MAIN_THREAD;
      return appSetIdInfo.continueWithTask(mainThread, continuation);
   }

   @Override
   public Object zza() {
      // Needs options to be a zzk whose captured context is non-null, and needs the zza result
      // from logger to be a zzt.
      zzk contextModule = (zzk)(zzaf)this.options;
      Context context = contextModule.zza.val$context;
      if (context == null) {
         throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
      }
      Object service = ((zzaf)this.logger).zza();
      return new zzr(context, (zzt)service);
   }

   public byte[] getBytes() throws Exception {
      // Lazy cache: when no bytes are stored, the Callable in logger runs and its result is kept
      // in options for later calls. Without a Callable, or when it returns null, an empty array
      // comes back and the next call tries again.
      byte[] bytes = (byte[])this.options;
      if (bytes == null) {
         Callable callable = (Callable)this.logger;
         if (callable != null) {
            bytes = (byte[])callable.call();
            this.options = bytes;
         }
      }

      byte[] result;
      if ((result = (byte[])this.options) == null) {
         result = new byte[0];
      }

      return result;
   }

   @Override
   public boolean isEnabled(SentryLevel level) {
      SentryOptions options = (SentryOptions)this.options;
      SentryLevel diagnosticLevel = options.getDiagnosticLevel();
      boolean enabled;
      // Enabled only in debug mode and only for levels at or above the diagnostic level by enum
      // order. For example, with WARNING configured, ERROR passes and INFO does not. A null level
      // is disabled.
      if (level != null && options.isDebug() && level.ordinal() >= diagnosticLevel.ordinal()) {
         enabled = true;
      } else {
         enabled = false;
      }

      return enabled;
   }

   @Override
   public void recordLostEnvelope(DiscardReason reason, SentryEnvelope envelope) {
      if (envelope != null) {
         try {
            // Each item is counted on its own; any Throwable is logged, so this bookkeeping does
            // not disturb the caller.
            Iterator<SentryEnvelopeItem> itemIterator = ((Iterable<SentryEnvelopeItem>)envelope.items).iterator();

            while(itemIterator.hasNext()) {
               SentryEnvelopeItem envelopeItem = itemIterator.next();
               this.recordLostEnvelopeItem(reason, envelopeItem);
            }
         } catch (Throwable e) {
            ((SentryOptions)this.options).getLogger().log(SentryLevel.ERROR, e, "Unable to record lost envelope.");
         }

      }
   }

   @Override
   public void recordLostEnvelopeItem(DiscardReason reason, SentryEnvelopeItem envelopeItem) {
      SentryOptions options = (SentryOptions)this.options;
      if (envelopeItem != null) {
         try {
            SentryItemType itemType = envelopeItem.header.type;
            // A lost client report is not itself counted; its counts are added back so that a
            // later report carries them.
            if (SentryItemType.ClientReport.equals(itemType)) {
               try {
                  ClientReport clientReport = envelopeItem.getClientReport(options.getSerializer());
                  this.restoreCountsFromClientReport(clientReport);
               } catch (Exception e) {
                  options.getLogger().log(SentryLevel.ERROR, "Unable to restore counts from previous client report.");
                  return;
               }
            } else {
               // Other items add one to the counter for this reason and the item's category.
               this.recordLostEventInternal(reason.getReason(), categoryFromItemType(itemType).getCategory(), 1L);
            }
         } catch (Throwable e) {
            options.getLogger().log(SentryLevel.ERROR, e, "Unable to record lost envelope item.");
         }

      }
   }

   @Override
   public void recordLostEvent(DiscardReason reason, DataCategory category) {
      try {
         this.recordLostEventInternal(reason.getReason(), category.getCategory(), 1L);
      } catch (Throwable e) {
         ((SentryOptions)this.options).getLogger().log(SentryLevel.ERROR, e, "Unable to record lost event.");
      }

   }

   public void recordLostEventInternal(String reason, String category, Long count) {
      ClientReportKey key = new ClientReportKey(reason, category);
      // Only keys already present in the map are counted; other reason and category pairs are
      // ignored. addAndGet keeps concurrent increments from being lost.
      AtomicLong val = (AtomicLong)((b$a)this.logger).b.get(key);
      if (val != null) {
         val.addAndGet(count.longValue());
      }

   }

   @Override
   public SentryEnvelope attachReportToEnvelope(SentryEnvelope envelope) {
      SentryOptions options = (SentryOptions)this.options;
      Date timestamp = DateUtils.getCurrentDateTime();
      b$a daily = (b$a)this.logger;
      daily.getClass();
      ArrayList discardedList = new ArrayList();
      Iterator entryIterator = daily.b.entrySet().iterator();

      // Collect and reset all non-zero counters
      while(entryIterator.hasNext()) {
         Map.Entry event = (Map.Entry)entryIterator.next();
         // getAndSet reads and zeroes each counter in one step, so an increment racing this loop
         // lands in this report or the next, not both. For example, a counter at 3 yields one
         // entry with quantity 3 and is left at 0.
         long count = ((AtomicLong)event.getValue()).getAndSet(0L);
         Long qty = count;
         if (count > 0L) {
            DiscardedEvent discardedEvent = new DiscardedEvent(((ClientReportKey)event.getKey()).reason, ((ClientReportKey)event.getKey()).category, qty);
            discardedList.add(discardedEvent);
         }
      }

      ClientReport report;
      // With nothing dropped there is no report, and the envelope goes out unchanged.
      if (discardedList.isEmpty()) {
         report = null;
      } else {
         report = new ClientReport(timestamp, discardedList);
      }

      ClientReport clientReport = report;
      if (clientReport == null) {
         return envelope;
      } else {
         try {
            options.getLogger().log(SentryLevel.DEBUG, "Attaching client report to envelope.");
            // A new envelope is built under the original header, with the original items followed
            // by the report; the passed envelope is not modified.
            List items = new ArrayList();
            Iterator<SentryEnvelopeItem> itemIterator = ((Iterable<SentryEnvelopeItem>)envelope.items).iterator();

            while(itemIterator.hasNext()) {
               SentryEnvelopeItem item = itemIterator.next();
               items.add(item);
            }

            ISerializer serializer = options.getSerializer();
            items.add(SentryEnvelopeItem.fromClientReport(serializer, clientReport));
            SentryEnvelopeHeader header = (SentryEnvelopeHeader)envelope.header;
            return new SentryEnvelope(header, items);
         } catch (Throwable e) {
            // The original envelope is returned here, while the counters above are already zeroed.
            options.getLogger().log(SentryLevel.ERROR, e, "Unable to attach client report to envelope.");
            return envelope;
         }
      }
   }

   /**
    * Entries pass through recordLostEventInternal, so restored counts follow the same rule of
    * counting only keys already present.
    */
   public void restoreCountsFromClientReport(ClientReport clientReport) {
      if (clientReport != null) {
         Iterator<DiscardedEvent> eventIterator = ((List<DiscardedEvent>)clientReport.discardedEvents).iterator();

         while(eventIterator.hasNext()) {
            DiscardedEvent discardedEvent = eventIterator.next();
            this.recordLostEventInternal(discardedEvent.reason, discardedEvent.category, discardedEvent.quantity);
         }

      }
   }

   @Override
   public void zzae(int windowIndex, zzur periodId, zzun loadData) {
      // zzae, zzaf, zzag, zzah and zzai share this shape: resolve the id with zzf and, only when
      // that yields a pair, post a task to the handler in the zzi field of the zzlx. Each task is
      // built from this, the pair and the load data. The tasks differ by class and by the final
      // int argument.
      Pair pair = zzf(periodId);
      if (pair != null) {
         zzew handler = (zzew)((zzlx)this.logger).zzi;
         zzlk task = new zzlk(this, pair, loadData, 9);
         ((zzfu)handler).zzh(task);
      }
   }

   @Override
   public void zzaf(int windowIndex, zzur periodId, zzui loadInfo, zzun loadData) {
      Pair pair = zzf(periodId);
      if (pair != null) {
         zzew handler = (zzew)((zzlx)this.logger).zzi;
         zzlp task = new zzlp(this, pair, loadInfo, loadData, 0);
         ((zzfu)handler).zzh(task);
      }
   }

   @Override
   public void zzag(int windowIndex, zzur periodId, zzui loadInfo, zzun loadData) {
      Pair pair = zzf(periodId);
      if (pair != null) {
         zzew handler = (zzew)((zzlx)this.logger).zzi;
         zzlp task = new zzlp(this, pair, loadInfo, loadData, 2);
         ((zzfu)handler).zzh(task);
      }
   }

   @Override
   public void zzah(int windowIndex, zzur periodId, zzui loadInfo, zzun loadData, IOException error, boolean wasCanceled) {
      Pair pair = zzf(periodId);
      if (pair != null) {
         zzew handler = (zzew)((zzlx)this.logger).zzi;
         zzlo task = new zzlo(this, pair, loadInfo, loadData, error, wasCanceled, 0);
         ((zzfu)handler).zzh(task);
      }
   }

   @Override
   public void zzai(int windowIndex, zzur periodId, zzui loadInfo, zzun loadData) {
      Pair pair = zzf(periodId);
      if (pair != null) {
         zzew handler = (zzew)((zzlx)this.logger).zzi;
         zzlp task = new zzlp(this, pair, loadInfo, loadData, 1);
         ((zzfu)handler).zzh(task);
      }
   }

   // Maps the given period id onto a matching registered one; null when none matches.
   public Pair zzf(zzur periodId) {
      // A null id skips the search and returns a pair whose second element is null, which callers
      // still post. A non-null id whose zzd matches no entry in zzc returns null, and nothing is
      // posted. A match rebuilds the id from a pair of zzb and the id's own zza.
      zzlv options = (zzlv)this.options;
      zzur resolvedId = null;
      if (periodId != null) {
         for (int i = 0; i < options.zzc.size(); i++) {
            if (((zzur)options.zzc.get(i)).zzd == periodId.zzd) {
               resolvedId = periodId.zza(Pair.create(options.zzb, periodId.zza));
               break;
            }
         }
         if (resolvedId == null) {
            return null;
         }
      }
      return Pair.create(options.zzd, resolvedId);
   }

   /**
    * options is not final because getBytes caches loaded bytes into it; logger is fixed at
    * construction.
    */
   public Object options;
   public final Object logger;
}
