/*
 * Gathers unrelated callbacks and helpers in one class. The instance methods implement many small
 * interfaces, such as value and record converters, a scale calculator, a schedule provider and a
 * content-commit listener. The static methods pick or convert values such as URI text, border
 * styles, use-case kinds, output configurations and buffer references. Instances differ only by
 * the int code, which only toString reads among the shown methods. The static ringtone, vibrator
 * and callerId fields hold the state of the active call alert, shared by every instance.
 * cancelCallNotification removes a call's notification and then asks stopCallAlert to clear that
 * alert.
 */
package unnamed;

import android.content.ClipData;
import android.content.Context;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.Log;
import android.util.Size;

import com.facebook.react.bridge.Arguments;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class ConnectCallNotifier implements ValueConverter, DescriptorFactory, ScaleCalculator, ReleaseHook, RecordFactory, InstanceProvider, BrandReader, OperationSource, BufferFactory, SinkBinder, CommitContentListener {
    /**
     * Preset instances carry codes 1 to 11. They behave the same except in toString, where only
     * code 6 has its own name.
     */
    public static final ConnectCallNotifier CODE_1 = new ConnectCallNotifier(1);
    public static final ConnectCallNotifier CODE_2 = new ConnectCallNotifier(2);
    public static final ConnectCallNotifier CODE_3 = new ConnectCallNotifier(3);
    public static final ConnectCallNotifier CODE_4 = new ConnectCallNotifier(4);
    public static final ConnectCallNotifier CODE_5 = new ConnectCallNotifier(5);
    public static final ConnectCallNotifier CODE_6 = new ConnectCallNotifier(6);
    public static final ConnectCallNotifier CODE_7 = new ConnectCallNotifier(7);
    public static final ConnectCallNotifier CODE_8 = new ConnectCallNotifier(8);
    public static final ConnectCallNotifier CODE_9 = new ConnectCallNotifier(9);
    public static final ConnectCallNotifier CODE_10 = new ConnectCallNotifier(10);
    public static final ConnectCallNotifier CODE_11 = new ConnectCallNotifier(11);

    /**
     * Set once by a constructor. Among the shown methods only toString branches on it.
     */
    public final int code;

    /**
     * Static, so one alert state exists for all instances. Whichever instance stops the alert
     * clears it for everyone.
     */
    public static Ringtone ringtone;
    public static Vibrator vibrator;
    /**
     * The call that the current alert belongs to. When it is null, stopCallAlert clears the alert
     * for any id it is given.
     */
    public static String callerId;
    /**
     * Filled lazily by ensureInstance with an instance of code 0.
     */
    public static ConnectCallNotifier instance;

    /**
     * Both arguments are ignored, and the code is always 21.
     */
    public ConnectCallNotifier(CreationContext creationContext, CreationOptions options) {
        code = 21;
    }

    /**
     * The extra argument is ignored. Only the code is kept.
     */
    public ConnectCallNotifier(int code, Object extra) {
        this.code = code;
    }

    public ConnectCallNotifier(int code) {
        this.code = code;
    }

    /**
     * Shortens a URI for display. Text of up to 30 characters is returned unchanged. Longer text
     * keeps its first 30 characters and gains "...", so a 45-character URI becomes 33 characters.
     * A null uri throws NullPointerException at toString.
     */
    public static final String truncateUri(Uri uri) {

        String uriString = uri.toString();
        int maxLength = 30;
        if (uriString.length() > maxLength) {
            return uriString.substring(0, maxLength).concat("...");
        }
        return uriString;
    }

    /**
     * Consumes binaryReference and closes it on every path. If the reference is valid and wraps a
     * RefHolder, the result is a clone of the holder's inner ref, or null when cloneOrNull gives
     * null. Otherwise the result is null. If the check or the clone throws, the input is closed
     * safely and the exception is rethrown.
     */
    public static CloseableRef detachAndClose(CloseableRef binaryReference) {
        CloseableRef detached = null;
        boolean holdsBuffer = false;
        try {
            if (CloseableRef.isValid(binaryReference) && binaryReference.get() instanceof RefHolder) {
                holdsBuffer = true;
                RefHolder holder = (RefHolder) binaryReference.get();
                // Reads holder.ref while holding the holder's monitor, so the clone is taken in
                // step with any other code that synchronizes on the same holder.
                synchronized (holder) {
                    detached = CloseableRef.cloneOrNull(holder.ref);
                }
            }
        } catch (Throwable e) {
            CloseableRef.closeSafely(binaryReference);
            throw e;
        }

        // Covers an invalid input and a valid input that does not hold a RefHolder. Both are
        // closed and yield null.
        if (!holdsBuffer) {
            CloseableRef.closeSafely(binaryReference);
            return null;
        }

        // The input is closed only after the clone exists. The caller owns just the returned
        // reference.
        binaryReference.close();
        return detached;
    }

    /**
     * defaultsMask bits replace arguments with defaults: 0x8 forces OutputKind.DEFAULT, 0x40 drops
     * outputStateCallback, 0x80 drops ownerWrapper and 0x100 drops surfaceTracker. For example,
     * mask 0x48 with kind PRIMARY gives a DefaultOutputConfig with a null callback. Other bits are
     * ignored.
     */
    public static OutputConfig createOutputConfig(int surfaceGroupId, int defaultsMask, OutputStateCallback outputStateCallback, DynamicRangeResolver dynamicRangeResolver, OwnerWrapper ownerWrapper, SurfaceTracker surfaceTracker, Size initialSurfaceSize, String update, OutputKind kind) {
        OutputKind outputKind = (defaultsMask & 8) != 0 ? OutputKind.DEFAULT : kind;
        if ((defaultsMask & 0x40) != 0) {
            outputStateCallback = null;
        }

        if ((defaultsMask & 0x80) != 0) {
            ownerWrapper = null;
        }

        if ((defaultsMask & 0x100) != 0) {
            surfaceTracker = null;
        }

        // && binds tighter than ||, so the SDK 35 check applies only to the two API35 kinds.
        // PRIMARY and SECONDARY are accepted on any SDK level.
        if (outputKind == OutputKind.PRIMARY || outputKind == OutputKind.SECONDARY || (outputKind == OutputKind.API35_PRIMARY || outputKind == OutputKind.API35_SECONDARY) && Build.VERSION.SDK_INT >= 35) {
            return new TypedOutputConfig(initialSurfaceSize, surfaceGroupId, update, outputKind, dynamicRangeResolver, outputStateCallback, ownerWrapper, surfaceTracker, EmptyDefaults.INSTANCE);
        } else if (outputKind == OutputKind.DEFAULT) {
            return new DefaultOutputConfig(initialSurfaceSize, surfaceGroupId, update, dynamicRangeResolver, outputStateCallback, ownerWrapper, surfaceTracker, EmptyDefaults.INSTANCE);
        }
        // Reached for any other kind, and for the API35 kinds below SDK 35. If fail returns, the
        // caller gets null.
        CheckFailures.fail("Check failed.");
        return null;
    }

    /**
     * Matches "solid", "dashed" or "dotted" regardless of case. It lowercases with Locale.ROOT so
     * that the device locale cannot change the letters. Any other text, including the empty
     * string, yields null. A null style throws NullPointerException.
     */
    public static BorderStyle parseBorderStyle(String style) {
        String lowerCaseStyle = style.toLowerCase(Locale.ROOT);

        // The hash only narrows the choice. The equals check in each case confirms the exact word,
        // so a different string with the same hash still falls to 3, which means no match.
        byte styleIndex = switch (lowerCaseStyle.hashCode()) {
            case -1325970902 -> "dotted".equals(lowerCaseStyle) ? (byte)2 : 3;
            case -1338941519 -> "dashed".equals(lowerCaseStyle) ? (byte)1 : 3;
            case 109618859 -> "solid".equals(lowerCaseStyle) ? (byte)0 : 3;
            default -> 3;
        };

        return switch (styleIndex) {
            case 0 -> BorderStyle.SOLID;
            case 1 -> BorderStyle.DASHED;
            case 2 -> BorderStyle.DOTTED;
            default -> null;
        };
    }



    /**
     * Checks run in a fixed order and the first match wins, so an object that passes several
     * checks gets the earliest type. Video capture is detected through
     * VideoCaptureSupport.isVideoCapture rather than instanceof. An object that passes none of the
     * checks is UNDEFINED.
     */
    public static UseCaseType useCaseType(UseCase obj) {

        if (obj instanceof PreviewUseCase) {
            return UseCaseType.PREVIEW;
        } else if (obj instanceof ImageCaptureUseCase) {
            return UseCaseType.IMAGE_CAPTURE;
        } else if (obj instanceof ImageAnalysisUseCase) {
            return UseCaseType.IMAGE_ANALYSIS;
        } else if (VideoCaptureSupport.isVideoCapture(obj)) {
            return UseCaseType.VIDEO_CAPTURE;
        } else if (obj instanceof StreamSharingUseCase) {
            return UseCaseType.STREAM_SHARING;
        }
        return UseCaseType.UNDEFINED;
    }


    /**
     * Static and synchronized, so concurrent first calls through this method create only one
     * instance. Later calls keep the existing instance.
     */
    public static synchronized void ensureInstance() {
        if (null == instance) {
            instance = new ConnectCallNotifier(0);
        }
    }

    /**
     * Throws on every call.
     */
    @Override
    public void unsupportedOperation() {
        throw new UnsupportedOperationException();
    }

    /**
     * The input must be an int[]; any other type throws ClassCastException. Null gives null, and
     * an empty array gives an empty writable array. Otherwise the ints are pushed in order, so {3,
     * 1} becomes [3, 1].
     */
    @Override
    public Object toWritableArray(Object obj) {
        int[] iArr = (int[]) obj;
        if (iArr == null) {
            return null;
        }
        var result = Arguments.createArray();
        for (int i: iArr) {
            result.pushInt(i);
        }
        return result;
    }

    @Override
    public String getBrand(BrandCarrier phoneDescription) {
        // The cast means any BrandCarrier that is not a BrandedEntry throws ClassCastException.
        return ((BrandedEntry) phoneDescription).brand;
    }

    // Maps each encodable type to the encoder that serializes it.
    public void registerConverters(EncoderRegistry converterRegistry) {
        // Makes 200 registrations in a fixed order, each pairing a class with its encoder's
        // INSTANCE singleton. ScaleMath and VideoCaptureSupport appear among the numbered types.
        converterRegistry.register(EncodableType001.class, EncodableType001Encoder.INSTANCE);
        converterRegistry.register(EncodableType002.class, EncodableType002Encoder.INSTANCE);
        converterRegistry.register(ScaleMath.class, ScaleMathEncoder.INSTANCE);
        converterRegistry.register(EncodableType004.class, EncodableType004Encoder.INSTANCE);
        converterRegistry.register(EncodableType005.class, EncodableType005Encoder.INSTANCE);
        converterRegistry.register(EncodableType006.class, EncodableType006Encoder.INSTANCE);
        converterRegistry.register(EncodableType007.class, EncodableType007Encoder.INSTANCE);
        converterRegistry.register(EncodableType008.class, EncodableType008Encoder.INSTANCE);
        converterRegistry.register(EncodableType009.class, EncodableType009Encoder.INSTANCE);
        converterRegistry.register(EncodableType010.class, EncodableType010Encoder.INSTANCE);
        converterRegistry.register(EncodableType011.class, EncodableType011Encoder.INSTANCE);
        converterRegistry.register(EncodableType012.class, EncodableType012Encoder.INSTANCE);
        converterRegistry.register(EncodableType013.class, EncodableType013Encoder.INSTANCE);
        converterRegistry.register(EncodableType014.class, EncodableType014Encoder.INSTANCE);
        converterRegistry.register(EncodableType015.class, EncodableType015Encoder.INSTANCE);
        converterRegistry.register(EncodableType016.class, EncodableType016Encoder.INSTANCE);
        converterRegistry.register(EncodableType017.class, EncodableType017Encoder.INSTANCE);
        converterRegistry.register(EncodableType018.class, EncodableType018Encoder.INSTANCE);
        converterRegistry.register(EncodableType019.class, EncodableType019Encoder.INSTANCE);
        converterRegistry.register(EncodableType020.class, EncodableType020Encoder.INSTANCE);
        converterRegistry.register(EncodableType021.class, EncodableType021Encoder.INSTANCE);
        converterRegistry.register(EncodableType022.class, EncodableType022Encoder.INSTANCE);
        converterRegistry.register(EncodableType023.class, EncodableType023Encoder.INSTANCE);
        converterRegistry.register(EncodableType024.class, EncodableType024Encoder.INSTANCE);
        converterRegistry.register(EncodableType025.class, EncodableType025Encoder.INSTANCE);
        converterRegistry.register(EncodableType026.class, EncodableType026Encoder.INSTANCE);
        converterRegistry.register(EncodableType027.class, EncodableType027Encoder.INSTANCE);
        converterRegistry.register(EncodableType028.class, EncodableType028Encoder.INSTANCE);
        converterRegistry.register(EncodableType029.class, EncodableType029Encoder.INSTANCE);
        converterRegistry.register(EncodableType030.class, EncodableType030Encoder.INSTANCE);
        converterRegistry.register(EncodableType031.class, EncodableType031Encoder.INSTANCE);
        converterRegistry.register(EncodableType032.class, EncodableType032Encoder.INSTANCE);
        converterRegistry.register(EncodableType033.class, EncodableType033Encoder.INSTANCE);
        converterRegistry.register(EncodableType034.class, EncodableType034Encoder.INSTANCE);
        converterRegistry.register(EncodableType035.class, EncodableType035Encoder.INSTANCE);
        converterRegistry.register(EncodableType036.class, EncodableType036Encoder.INSTANCE);
        converterRegistry.register(EncodableType037.class, EncodableType037Encoder.INSTANCE);
        converterRegistry.register(EncodableType038.class, EncodableType038Encoder.INSTANCE);
        converterRegistry.register(EncodableType039.class, EncodableType039Encoder.INSTANCE);
        converterRegistry.register(EncodableType040.class, EncodableType040Encoder.INSTANCE);
        converterRegistry.register(EncodableType041.class, EncodableType041Encoder.INSTANCE);
        converterRegistry.register(EncodableType042.class, EncodableType042Encoder.INSTANCE);
        converterRegistry.register(EncodableType043.class, EncodableType043Encoder.INSTANCE);
        converterRegistry.register(EncodableType044.class, EncodableType044Encoder.INSTANCE);
        converterRegistry.register(EncodableType045.class, EncodableType045Encoder.INSTANCE);
        converterRegistry.register(EncodableType046.class, EncodableType046Encoder.INSTANCE);
        converterRegistry.register(EncodableType047.class, EncodableType047Encoder.INSTANCE);
        converterRegistry.register(EncodableType048.class, EncodableType048Encoder.INSTANCE);
        converterRegistry.register(EncodableType049.class, EncodableType049Encoder.INSTANCE);
        converterRegistry.register(EncodableType050.class, EncodableType050Encoder.INSTANCE);
        converterRegistry.register(EncodableType051.class, EncodableType051Encoder.INSTANCE);
        converterRegistry.register(EncodableType052.class, EncodableType052Encoder.INSTANCE);
        converterRegistry.register(EncodableType053.class, EncodableType053Encoder.INSTANCE);
        converterRegistry.register(EncodableType054.class, EncodableType054Encoder.INSTANCE);
        converterRegistry.register(EncodableType055.class, EncodableType055Encoder.INSTANCE);
        converterRegistry.register(EncodableType056.class, EncodableType056Encoder.INSTANCE);
        converterRegistry.register(EncodableType057.class, EncodableType057Encoder.INSTANCE);
        converterRegistry.register(EncodableType058.class, EncodableType058Encoder.INSTANCE);
        converterRegistry.register(EncodableType059.class, EncodableType059Encoder.INSTANCE);
        converterRegistry.register(EncodableType060.class, EncodableType060Encoder.INSTANCE);
        converterRegistry.register(EncodableType061.class, EncodableType061Encoder.INSTANCE);
        converterRegistry.register(EncodableType062.class, EncodableType062Encoder.INSTANCE);
        converterRegistry.register(EncodableType063.class, EncodableType063Encoder.INSTANCE);
        converterRegistry.register(EncodableType064.class, EncodableType064Encoder.INSTANCE);
        converterRegistry.register(EncodableType065.class, EncodableType065Encoder.INSTANCE);
        converterRegistry.register(EncodableType066.class, EncodableType066Encoder.INSTANCE);
        converterRegistry.register(EncodableType067.class, EncodableType067Encoder.INSTANCE);
        converterRegistry.register(EncodableType068.class, EncodableType068Encoder.INSTANCE);
        converterRegistry.register(EncodableType069.class, EncodableType069Encoder.INSTANCE);
        converterRegistry.register(EncodableType070.class, EncodableType070Encoder.INSTANCE);
        converterRegistry.register(EncodableType071.class, EncodableType071Encoder.INSTANCE);
        converterRegistry.register(EncodableType072.class, EncodableType072Encoder.INSTANCE);
        converterRegistry.register(EncodableType073.class, EncodableType073Encoder.INSTANCE);
        converterRegistry.register(EncodableType074.class, EncodableType074Encoder.INSTANCE);
        converterRegistry.register(EncodableType075.class, EncodableType075Encoder.INSTANCE);
        converterRegistry.register(EncodableType076.class, EncodableType076Encoder.INSTANCE);
        converterRegistry.register(EncodableType077.class, EncodableType077Encoder.INSTANCE);
        converterRegistry.register(EncodableType078.class, EncodableType078Encoder.INSTANCE);
        converterRegistry.register(EncodableType079.class, EncodableType079Encoder.INSTANCE);
        converterRegistry.register(EncodableType080.class, EncodableType080Encoder.INSTANCE);
        converterRegistry.register(EncodableType081.class, EncodableType081Encoder.INSTANCE);
        converterRegistry.register(EncodableType082.class, EncodableType082Encoder.INSTANCE);
        converterRegistry.register(EncodableType083.class, EncodableType083Encoder.INSTANCE);
        converterRegistry.register(EncodableType084.class, EncodableType084Encoder.INSTANCE);
        converterRegistry.register(EncodableType085.class, EncodableType085Encoder.INSTANCE);
        converterRegistry.register(EncodableType086.class, EncodableType086Encoder.INSTANCE);
        converterRegistry.register(EncodableType087.class, EncodableType087Encoder.INSTANCE);
        converterRegistry.register(EncodableType088.class, EncodableType088Encoder.INSTANCE);
        converterRegistry.register(EncodableType089.class, EncodableType089Encoder.INSTANCE);
        converterRegistry.register(EncodableType090.class, EncodableType090Encoder.INSTANCE);
        converterRegistry.register(EncodableType091.class, EncodableType091Encoder.INSTANCE);
        converterRegistry.register(EncodableType092.class, EncodableType092Encoder.INSTANCE);
        converterRegistry.register(EncodableType093.class, EncodableType093Encoder.INSTANCE);
        converterRegistry.register(EncodableType094.class, EncodableType094Encoder.INSTANCE);
        converterRegistry.register(EncodableType095.class, EncodableType095Encoder.INSTANCE);
        converterRegistry.register(EncodableType096.class, EncodableType096Encoder.INSTANCE);
        converterRegistry.register(EncodableType097.class, EncodableType097Encoder.INSTANCE);
        converterRegistry.register(EncodableType098.class, EncodableType098Encoder.INSTANCE);
        converterRegistry.register(EncodableType099.class, EncodableType099Encoder.INSTANCE);
        converterRegistry.register(EncodableType100.class, EncodableType100Encoder.INSTANCE);
        converterRegistry.register(EncodableType101.class, EncodableType101Encoder.INSTANCE);
        converterRegistry.register(EncodableType102.class, EncodableType102Encoder.INSTANCE);
        converterRegistry.register(EncodableType103.class, EncodableType103Encoder.INSTANCE);
        converterRegistry.register(EncodableType104.class, EncodableType104Encoder.INSTANCE);
        converterRegistry.register(EncodableType105.class, EncodableType105Encoder.INSTANCE);
        converterRegistry.register(EncodableType106.class, EncodableType106Encoder.INSTANCE);
        converterRegistry.register(EncodableType107.class, EncodableType107Encoder.INSTANCE);
        converterRegistry.register(EncodableType108.class, EncodableType108Encoder.INSTANCE);
        converterRegistry.register(EncodableType109.class, EncodableType109Encoder.INSTANCE);
        converterRegistry.register(EncodableType110.class, EncodableType110Encoder.INSTANCE);
        converterRegistry.register(EncodableType111.class, EncodableType111Encoder.INSTANCE);
        converterRegistry.register(EncodableType112.class, EncodableType112Encoder.INSTANCE);
        converterRegistry.register(EncodableType113.class, EncodableType113Encoder.INSTANCE);
        converterRegistry.register(EncodableType114.class, EncodableType114Encoder.INSTANCE);
        converterRegistry.register(EncodableType115.class, EncodableType115Encoder.INSTANCE);
        converterRegistry.register(EncodableType116.class, EncodableType116Encoder.INSTANCE);
        converterRegistry.register(EncodableType117.class, EncodableType117Encoder.INSTANCE);
        converterRegistry.register(EncodableType118.class, EncodableType118Encoder.INSTANCE);
        converterRegistry.register(EncodableType119.class, EncodableType119Encoder.INSTANCE);
        converterRegistry.register(EncodableType120.class, EncodableType120Encoder.INSTANCE);
        converterRegistry.register(EncodableType121.class, EncodableType121Encoder.INSTANCE);
        converterRegistry.register(EncodableType122.class, EncodableType122Encoder.INSTANCE);
        converterRegistry.register(EncodableType123.class, EncodableType123Encoder.INSTANCE);
        converterRegistry.register(EncodableType124.class, EncodableType124Encoder.INSTANCE);
        converterRegistry.register(EncodableType125.class, EncodableType125Encoder.INSTANCE);
        converterRegistry.register(EncodableType126.class, EncodableType126Encoder.INSTANCE);
        converterRegistry.register(EncodableType127.class, EncodableType127Encoder.INSTANCE);
        converterRegistry.register(EncodableType128.class, EncodableType128Encoder.INSTANCE);
        converterRegistry.register(EncodableType129.class, EncodableType129Encoder.INSTANCE);
        converterRegistry.register(EncodableType130.class, EncodableType130Encoder.INSTANCE);
        converterRegistry.register(EncodableType131.class, EncodableType131Encoder.INSTANCE);
        converterRegistry.register(VideoCaptureSupport.class, VideoCaptureSupportEncoder.INSTANCE);
        converterRegistry.register(EncodableType133.class, EncodableType133Encoder.INSTANCE);
        converterRegistry.register(EncodableType134.class, EncodableType134Encoder.INSTANCE);
        converterRegistry.register(EncodableType135.class, EncodableType135Encoder.INSTANCE);
        converterRegistry.register(EncodableType136.class, EncodableType136Encoder.INSTANCE);
        converterRegistry.register(EncodableType137.class, EncodableType137Encoder.INSTANCE);
        converterRegistry.register(EncodableType138.class, EncodableType138Encoder.INSTANCE);
        converterRegistry.register(EncodableType139.class, EncodableType139Encoder.INSTANCE);
        converterRegistry.register(EncodableType140.class, EncodableType140Encoder.INSTANCE);
        converterRegistry.register(EncodableType141.class, EncodableType141Encoder.INSTANCE);
        converterRegistry.register(EncodableType142.class, EncodableType142Encoder.INSTANCE);
        converterRegistry.register(EncodableType143.class, EncodableType143Encoder.INSTANCE);
        converterRegistry.register(EncodableType144.class, EncodableType144Encoder.INSTANCE);
        converterRegistry.register(EncodableType145.class, EncodableType145Encoder.INSTANCE);
        converterRegistry.register(EncodableType146.class, EncodableType146Encoder.INSTANCE);
        converterRegistry.register(EncodableType147.class, EncodableType147Encoder.INSTANCE);
        converterRegistry.register(EncodableType148.class, EncodableType148Encoder.INSTANCE);
        converterRegistry.register(EncodableType149.class, EncodableType149Encoder.INSTANCE);
        converterRegistry.register(EncodableType150.class, EncodableType150Encoder.INSTANCE);
        converterRegistry.register(EncodableType151.class, EncodableType151Encoder.INSTANCE);
        converterRegistry.register(EncodableType152.class, EncodableType152Encoder.INSTANCE);
        converterRegistry.register(EncodableType153.class, EncodableType153Encoder.INSTANCE);
        converterRegistry.register(EncodableType154.class, EncodableType154Encoder.INSTANCE);
        converterRegistry.register(EncodableType155.class, EncodableType155Encoder.INSTANCE);
        converterRegistry.register(EncodableType156.class, EncodableType156Encoder.INSTANCE);
        converterRegistry.register(EncodableType157.class, EncodableType157Encoder.INSTANCE);
        converterRegistry.register(EncodableType158.class, EncodableType158Encoder.INSTANCE);
        converterRegistry.register(EncodableType159.class, EncodableType159Encoder.INSTANCE);
        converterRegistry.register(EncodableType160.class, EncodableType160Encoder.INSTANCE);
        converterRegistry.register(EncodableType161.class, EncodableType161Encoder.INSTANCE);
        converterRegistry.register(EncodableType162.class, EncodableType162Encoder.INSTANCE);
        converterRegistry.register(EncodableType163.class, EncodableType163Encoder.INSTANCE);
        converterRegistry.register(EncodableType164.class, EncodableType164Encoder.INSTANCE);
        converterRegistry.register(EncodableType165.class, EncodableType165Encoder.INSTANCE);
        converterRegistry.register(EncodableType166.class, EncodableType166Encoder.INSTANCE);
        converterRegistry.register(EncodableType167.class, EncodableType167Encoder.INSTANCE);
        converterRegistry.register(EncodableType168.class, EncodableType168Encoder.INSTANCE);
        converterRegistry.register(EncodableType169.class, EncodableType169Encoder.INSTANCE);
        converterRegistry.register(EncodableType170.class, EncodableType170Encoder.INSTANCE);
        converterRegistry.register(EncodableType171.class, EncodableType171Encoder.INSTANCE);
        converterRegistry.register(EncodableType172.class, EncodableType172Encoder.INSTANCE);
        converterRegistry.register(EncodableType173.class, EncodableType173Encoder.INSTANCE);
        converterRegistry.register(EncodableType174.class, EncodableType174Encoder.INSTANCE);
        converterRegistry.register(EncodableType175.class, EncodableType175Encoder.INSTANCE);
        converterRegistry.register(EncodableType176.class, EncodableType176Encoder.INSTANCE);
        converterRegistry.register(EncodableType177.class, EncodableType177Encoder.INSTANCE);
        converterRegistry.register(EncodableType178.class, EncodableType178Encoder.INSTANCE);
        converterRegistry.register(EncodableType179.class, EncodableType179Encoder.INSTANCE);
        converterRegistry.register(EncodableType180.class, EncodableType180Encoder.INSTANCE);
        converterRegistry.register(EncodableType181.class, EncodableType181Encoder.INSTANCE);
        converterRegistry.register(EncodableType182.class, EncodableType182Encoder.INSTANCE);
        converterRegistry.register(EncodableType183.class, EncodableType183Encoder.INSTANCE);
        converterRegistry.register(EncodableType184.class, EncodableType184Encoder.INSTANCE);
        converterRegistry.register(EncodableType185.class, EncodableType185Encoder.INSTANCE);
        converterRegistry.register(EncodableType186.class, EncodableType186Encoder.INSTANCE);
        converterRegistry.register(EncodableType187.class, EncodableType187Encoder.INSTANCE);
        converterRegistry.register(EncodableType188.class, EncodableType188Encoder.INSTANCE);
        converterRegistry.register(EncodableType189.class, EncodableType189Encoder.INSTANCE);
        converterRegistry.register(EncodableType190.class, EncodableType190Encoder.INSTANCE);
        converterRegistry.register(EncodableType191.class, EncodableType191Encoder.INSTANCE);
        converterRegistry.register(EncodableType192.class, EncodableType192Encoder.INSTANCE);
        converterRegistry.register(EncodableType193.class, EncodableType193Encoder.INSTANCE);
        converterRegistry.register(EncodableType194.class, EncodableType194Encoder.INSTANCE);
        converterRegistry.register(EncodableType195.class, EncodableType195Encoder.INSTANCE);
        converterRegistry.register(EncodableType196.class, EncodableType196Encoder.INSTANCE);
        converterRegistry.register(EncodableType197.class, EncodableType197Encoder.INSTANCE);
        converterRegistry.register(EncodableType198.class, EncodableType198Encoder.INSTANCE);
        converterRegistry.register(EncodableType199.class, EncodableType199Encoder.INSTANCE);
        converterRegistry.register(EncodableType200.class, EncodableType200Encoder.INSTANCE);
    }

    /**
     * Throws for every size; both arguments are ignored.
     */
    @Override
    public FrameBuffer createUnsupported(int i, int i2) {
        throw new UnsupportedOperationException();
    }

    /**
     * obj must be a String, or null, because of the cast. It fills the seventh argument, and str
     * fills the first.
     */
    @Override
    public NamedValue createFlagsRecord(Object obj, String str) {
        return new StringNamedValue(str, null, null, null, null, null, (String) obj, null, null, 446);
    }

    /**
     * Same layout as createFlagsRecord, but the string is first wrapped in a StringHolder.
     */
    @Override
    public NamedDescriptor createDescriptor(Object obj, String str) {
        return new DescriptorEntry(str, null, null, null, null, null, new StringHolder((String) obj), null, null, 446);
    }


    /**
     * Does nothing with the target.
     */
    @Override
    public void onDestroyHook(HookTarget obj) {
    }

    /**
     * Throws for every sink.
     */
    @Override
    public void bindUnsupported(FrameSink frameSink) {
        throw new UnsupportedOperationException();
    }

    // A source that already fits the destination keeps a uniform scale of 1.
    @Override
    public long minScale(long srcSize, long dstSize) {
        // srcSize and dstSize each pack two floats, the high 32 bits first and the low 32 bits
        // second. Both components of srcSize must be <= those of dstSize. A NaN in any component
        // fails this test and goes to fitScale.
        if (Float.intBitsToFloat((int) (srcSize >> 32)) <= Float.intBitsToFloat((int) (dstSize >> 32)) &&
                Float.intBitsToFloat((int) (srcSize & 0xffffffffL)) <= Float.intBitsToFloat((int) (dstSize & 0xffffffffL))) {
            // Packs 1.0f into both halves, the same layout as the inputs, so no axis is scaled.
            long unitScale = (((long) Float.floatToRawIntBits(1.0f)) << 32) | (Float.floatToRawIntBits(1.0f) & 0xffffffffL);
            return unitScale;
        }
        // fitScale receives both packed sizes and returns one float, which is copied into both
        // halves to keep the scale uniform. For example, a result of 0.5f gives 0.5f for both
        // axes.
        float scale = ScaleMath.fitScale(srcSize, dstSize);
        long packedScale = ((long) Float.floatToRawIntBits(scale) << 32) | (Float.floatToRawIntBits(scale) & 0xffffffffL);
        return packedScale;
    }

    @Override
    public JsReturnType getReturnType() {
        // Declares an int array, the same shape that toWritableArray accepts.
        return JsReturnType.INT_ARRAY;
    }

    /**
     * Builds a PrioritySchedule on a WallClock with timings for three priorities. DEFAULT gets
     * 30000 ms and 86400000 ms (24 hours) with no flags. HIGHEST gets 1000 ms and 24 hours.
     * VERY_LOW gets 24 hours for both values, with the DEVICE_IDLE flag.
     */
    @Override
    public Object get() {
        WallClock clock = new WallClock();
        HashMap<EventPriority, PriorityTiming> hashMap = new HashMap<>();

        Set emptySet = Collections.EMPTY_SET;
        if (emptySet == null) {
            NullChecks.fail("Null flags");
            return null;
        }
        hashMap.put(EventPriority.DEFAULT, new PriorityTiming(30000L, 86400000L, emptySet));

        if (emptySet == null) {
            NullChecks.fail("Null flags");
            return null;
        }
        hashMap.put(EventPriority.HIGHEST, new PriorityTiming(1000L, 86400000L, emptySet));

        if (emptySet == null) {
            NullChecks.fail("Null flags");
            return null;
        }
        // VERY_LOW is the only priority given a flag. The set is wrapped as unmodifiable, so the
        // schedule cannot change it.
        Set idleFlags = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(ScheduleFlag.DEVICE_IDLE)));
        if (idleFlags == null) {
            NullChecks.fail("Null flags");
            return null;
        }
        hashMap.put(EventPriority.VERY_LOW, new PriorityTiming(86400000L, 86400000L, idleFlags));
        // Compares the number of configured priorities with the number of EventPriority constants.
        // Adding a constant without a put above makes this check fail.
        if (hashMap.keySet().size() < EventPriority.values().length) {
            CheckFailures.fail("Not all priorities have been configured");
            return null;
        }
        return new PrioritySchedule(clock, hashMap);
    }

    /**
     * On SDK 25 or later, with bit 1 of flags set, it first requests permission for the content.
     * If that throws, it returns false at once. Returns false on every path.
     */
    @Override
    public boolean onCommitContent(ContentCommit info, int flags, Bundle opts) {
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                ContentInfoImpl contentInfo = (ContentInfoImpl) info.contentInfo;
                contentInfo.requestPermission();
            } catch (Exception exception) {
                exception.toString();
                return false;
            }
            Object inputContentInfo = ((ContentInfoImpl) info.contentInfo).getInputContentInfo();
            // getClass throws NullPointerException if the content info is null, before the
            // Parcelable cast.
            inputContentInfo.getClass();
            Parcelable parcelable = (Parcelable)inputContentInfo;
            // Copies opts, or starts from an empty Bundle, so the caller's Bundle is never changed
            // when the extra is added.
            opts = opts == null ? new Bundle() : new Bundle(opts);
            opts.putParcelable("EXTRA_INPUT_CONTENT_INFO", parcelable);
        }
        ContentInfoImpl contentInfoCompatHelper = (ContentInfoImpl) info.contentInfo;
        new ClipData(contentInfoCompatHelper.getDescription(), new ClipData.Item(contentInfoCompatHelper.getContentUri()));
        contentInfoCompatHelper.getDescription();
        contentInfoCompatHelper.getLinkUri();
        if (opts == null) {
            Bundle emptyOpts = Bundle.EMPTY;
        }
        return false;
    }

    @Override
    public String toString() {
        // Only code 6 has its own name. Every other code uses the default Object text.
        return switch (code) {
            case 6 -> "NoDeclaredBrand";
            default -> super.toString();
        };
    }

    /**
     * Cancels the notification with a null tag and the id's hash as its number, so it must have
     * been posted under that same hash and tag. A null id throws NullPointerException at the
     * hashCode call in the log line.
     */
    public void cancelCallNotification(Context context, String id) {
        // The Throwable is only logged, not thrown, so the log carries the stack of whoever called
        // cancel.
        Log.d("ConnectCallNotif", "cancel call=" + id + " id=" + id.hashCode(), new Throwable("cancel caller"));
        NotificationHelper manager = new NotificationHelper(context);
        manager.notificationManager.cancel(null, id.hashCode());
        // Runs after the cancel. It stops the alert only when id matches callerId or no callerId
        // is recorded.
        stopCallAlert(id);
    }

    // A non-null id only stops the alert that belongs to that call.
    public synchronized void stopCallAlert(String id) {
        // A null id, or no recorded callerId, lets the stop go ahead. Only a mismatch between two
        // non-null ids leaves the alert running.
        if (id != null && callerId != null && !id.equals(callerId)) return;
        // Each stop has its own try block, so a failure in ringtone.stop still lets
        // vibrator.cancel run and the fields be cleared.
        try {
            if (ringtone != null) ringtone.stop();
        } catch (Throwable ignored) {}
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Throwable ignored) {}
        // All three fields are cleared together, so the next alert must set them all again.
        ringtone = null;
        vibrator = null;
        callerId = null;
    }

}
