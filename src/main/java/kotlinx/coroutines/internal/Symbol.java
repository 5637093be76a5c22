/*
 * One class plays several roles, chosen by $r8$classId and by what symbol holds, and every cast
 * assumes the two match. Holding a zzwj array, the zzwj methods call each element and merge the
 * results; holding a ContentInfo (id 1), the getters delegate to it; holding a zzcsq, zzb(Object)
 * builds a list from its fields and passes it on.
 */
package kotlinx.coroutines.internal;

import android.content.ClipData;
import android.view.ContentInfo;

import androidx.core.view.ContentInfoCompat$Compat;

import com.google.android.gms.ads.internal.zzt;
import com.google.android.gms.internal.ads.zzcsq;
import com.google.android.gms.internal.ads.zzfgm;
import com.google.android.gms.internal.ads.zzfht;
import com.google.android.gms.internal.ads.zzgej;
import com.google.android.gms.internal.ads.zzlg;
import com.google.android.gms.internal.ads.zzwj;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class Symbol  implements ContentInfoCompat$Compat, zzgej, zzwj {
    public final /* synthetic */ int $r8$classId;
    public final Object symbol;

    @Override
    public long zzb() {
        // Returns the smallest child value, skipping children that report Long.MIN_VALUE; if all
        // of them do, or the array is empty, MIN_VALUE is returned.
        long earliestStartUs = Long.MAX_VALUE;
        for (zzwj extractor : (zzwj[]) this.symbol) {
            long startUs = extractor.zzb();
            if (startUs != Long.MIN_VALUE) {
                earliestStartUs = Math.min(earliestStartUs, startUs);
            }
        }
        return earliestStartUs == Long.MAX_VALUE ? Long.MIN_VALUE : earliestStartUs;
    }

    @Override
    public long zzc() {
        // Same rule as zzb: for example, children at 300, MIN_VALUE and 120 give 120.
        long earliestEndUs = Long.MAX_VALUE;
        for (zzwj extractor : (zzwj[]) this.symbol) {
            long endUs = extractor.zzc();
            if (endUs != Long.MIN_VALUE) {
                earliestEndUs = Math.min(earliestEndUs, endUs);
            }
        }
        return earliestEndUs == Long.MAX_VALUE ? Long.MIN_VALUE : earliestEndUs;
    }

    @Override
    public void zzm(long timeUs) {
        for (zzwj extractor : (zzwj[]) this.symbol) {
            extractor.zzm(timeUs);
        }
    }

    @Override
    public boolean zzo(zzlg loadingInfo) {
        long endUs;
        boolean madeProgress = false;
        boolean madeProgressThisIteration;

        // Repeats while some child call returned true; each pass first finds the smallest child
        // zzc and stops if none is set.
        do {
            long bufferedDurationUs = zzc();
            if (bufferedDurationUs == Long.MIN_VALUE) {
                break;
            }

            madeProgressThisIteration = false;
            for (zzwj extractor : (zzwj[]) this.symbol) {
                // The assignment is in the left operand, which always runs, so endUs is current
                // when it is read below.
                boolean aheadExtractor = ((endUs = extractor.zzc()) != Long.MIN_VALUE) && (endUs <= loadingInfo.zza);
                // Drives a child that holds the minimum, or whose value is set and not past
                // loadingInfo.zza; with values 100 and 200 and zza 150, only the first is called.
                if (endUs == bufferedDurationUs || aheadExtractor) {
                    madeProgressThisIteration |= extractor.zzo(loadingInfo);
                }
            }
            madeProgress |= madeProgressThisIteration;
        } while (madeProgressThisIteration);

        return madeProgress;
    }

    @Override
    public boolean zzp() {
        for (zzwj extractor : (zzwj[]) this.symbol) {
            if (extractor.zzp()) {
                return true;
            }

        }
        return false;
    }

    public Symbol(int i, Object obj) {
        this.$r8$classId = i;
        this.symbol = obj;

    }

    /**
     * Fixes the id at 1 so toString uses the ContentInfoCompat format; a null argument throws
     * NullPointerException.
     */
    public Symbol(ContentInfo contentInfo) {
        this.$r8$classId = 1;
        this.symbol = (ContentInfo) Objects.requireNonNull(contentInfo);
    }

    /**
     * Valid only when symbol holds a ContentInfo, as it does after the ContentInfo constructor.
     */
    public final ClipData getClip() {
        return ((ContentInfo) this.symbol).getClip();
    }

    public final int getFlags() {
        return ((ContentInfo) this.symbol).getFlags();
    }

    public final int getSource() {
        return ((ContentInfo) this.symbol).getSource();
    }

    public final ContentInfo getWrapped() {
        return (ContentInfo) this.symbol;
    }

    public final String toString() {
        int i = this.$r8$classId;
        Object obj = this.symbol;
        switch (i) {
            case 0:

                return "<" + ((String) obj) + ">";
            case 1:
                StringBuilder sb = new StringBuilder("ContentInfoCompat{");
                sb.append(obj);
                sb.append("}");
                return sb.toString();
            default:
                return super.toString();
        }

    }

    @Override
    public final void zza(Throwable th) {
    }

    @Override
    public void zzb(Object obj) {
        String str = (String) obj;
        zzcsq owner = (zzcsq) this.symbol;
        zzfht receiver = owner.zzh;
        zzfgm config = owner.zzf;
        List configList = config.zzc;
        ArrayList list = owner.zzg.zzd(owner.zze, config, false, "", str, configList);
        // true == x is just x: 2 is sent when the zzz check on owner.zza passes, otherwise 1.
        receiver.zzc(true == zzt.zza.zzh.zzz(owner.zza) ? 2 : 1, list);

    }




}
