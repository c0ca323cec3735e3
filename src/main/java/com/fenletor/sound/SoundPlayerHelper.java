/*
 * Keeps one text-to-speech announcer per key and queues announcements on it: a chime earcon, short
 * silences, then spoken or prerecorded segments, and a closing silence. init must run before any
 * play method, because each play method returns early while the engine is null. Progress listeners
 * should be added after init, because init calls destroy, which replaces the listener list.
 * Listeners get start and end callbacks only through the utterance IDs that each play method puts
 * on its first earcon and its final silence. Below KitKat, announcements are built from
 * raw-resource earcons chosen by getChineseMsg and getEnglishMsg; otherwise the engine speaks text
 * in the languages and rates of the configured Sound list.
 */
package com.fenletor.sound;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;

import com.fenletor.common.R;
import com.fenletor.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class SoundPlayerHelper {
    private static final String TAG = SoundPlayerHelper.class.getSimpleName();
    /**
     * Instances stay in this map for the life of the process; nothing here removes them.
     */
    private static HashMap<String, SoundPlayerHelper> soundPlayerList = new HashMap<>();

    /**
     * Returns the helper stored under key, creating and storing a new, uninitialised one on first
     * use, so one key always yields the same instance.
     */
    public static SoundPlayerHelper getInstance(String key) {
        SoundPlayerHelper soundPlayerHelper = soundPlayerList.get(key);

        if (soundPlayerHelper == null) {
            soundPlayerHelper = new SoundPlayerHelper();
            soundPlayerList.put(key, soundPlayerHelper);
        }

        return soundPlayerHelper;
    }

    /**
     * Shuts down each engine but keeps the instances in the map, so later getInstance calls return
     * them and they need init again before they can play.
     */
    public static void destroyAll() {
        for (SoundPlayerHelper soundPlayerHelper : soundPlayerList.values()) {
            soundPlayerHelper.destroy();
        }
    }

    /**
     * Fired once per announcement: onStart when its opening chime starts and onDone when its
     * closing silence finishes.
     */
    public interface SoundProgressListener {
        void onStart();
        void onDone();
    }

    /**
     * Names of raw resources that are registered as earcons "[name]" only below KitKat; playSound
     * builds s- and e-prefixed names from the service text, so "A5" gives "[sa]" and "[s5]".
     */
    static String[] SOUND_FILE_1_10 = {"s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9", "s10"};
    static String[] SOUND_FILE_A_F = {"sa", "sb", "sc", "sd", "se", "sf",
            "sg", "sh", "si", "sj", "sk", "sl", "sm", "sn", "so", "sp",
            "sq", "sr", "ss", "st", "su", "sv", "sw", "sx", "sy", "sz"};

    static String[] EN_SOUND_FILE_10_90 = {"e10", "e20", "e30", "e40", "e50", "e60", "e70", "e80", "e90"};
    static String[] EN_SOUND_FILE_0_20 = {"e0", "e1", "e2", "e3", "e4", "e5", "e6", "e7", "e8", "e9", "e10", "e11",
            "e12", "e13", "e14", "e15", "e16", "e17", "e18", "e19", "e20"};
    static String[] EN_SOUND_FILE_A_F = {"ea", "eb", "ec", "ed", "ee", "ef",
            "eg", "eh", "ei", "ej", "ek", "el", "em", "en", "eo", "ep",
            "eq", "er", "es", "et", "eu", "ev", "ew", "ex", "ey", "ez"};

    static String[] CN_SOUND_FILE_1_10 = {"c0", "c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8", "c9", "c10"};
    static String[] CN_SOUND_FILE_A_F = {"ca", "cb", "cc", "cd", "ce", "cf",
            "cg", "ch", "ci", "cj", "ck", "cl", "cm", "cn", "co", "cp",
            "cq", "cr", "cs", "ct", "cu", "cv", "cw", "cx", "cy", "cz"};

    /**
     * Current engine, or null before init and after destroy; every play method checks it before
     * queueing anything.
     */
    TextToSpeech textToSpeech;
    /**
     * Per-language speech settings; when this is null or empty, playSound falls back to fixed
     * Cantonese and US English voices.
     */
    private List<Sound> soundList = new ArrayList<>();
    /**
     * When true, the first item of each announcement is queued with QUEUE_FLUSH, which drops
     * anything still queued; later items always use QUEUE_ADD.
     */
    private boolean queueInterruptable = false;
    /**
     * Grows by two per announcement, so the start and end IDs are never reused.
     */
    private int count = 0;
    /**
     * Copy-on-write, so listeners can be added or removed while the callbacks iterate over the
     * list.
     */
    private List<SoundProgressListener> listener = new CopyOnWriteArrayList<>();

    /**
     * Hold the IDs of the latest announcement; the callbacks below match IDs by prefix, not
     * against these fields.
     */
    private String lastUtteranceId;
    private String firstUtteranceId;

    /**
     * Stores the reference as given; init reads it to preselect languages, and playSound and
     * playConfigSound read it each time they are called.
     */
    public void setSoundList(List<Sound> soundList) {
        this.soundList = soundList;
    }

    public synchronized void init(final Context context) {
        // Shuts down any previous engine and drops every registered listener before the new engine
        // is created.
        destroy();

        // Holds the engine this call creates, so onInit can check that it still belongs to the
        // current engine. If onInit fires before the assignment completes, or after another init
        // or destroy has run, the check fails and setup is skipped.
        final TextToSpeech[] engine = new TextToSpeech[1];
        engine[0] = textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                final TextToSpeech textToSpeech;
                synchronized (SoundPlayerHelper.this) {
                    textToSpeech = engine[0];
                    if (textToSpeech == null || textToSpeech != SoundPlayerHelper.this.textToSpeech) {
                        return;
                    }
                }
                if (status != TextToSpeech.ERROR) {
                    // Registers the chime that opens every announcement.
                    textToSpeech.addEarcon("[dd]", context.getPackageName(), R.raw.sdd);
                    // Below KitKat, every listed name is registered as an earcon backed by the raw
                    // resource of the same name; playSound's spelled-out segments come from these
                    // earcons.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        String[] originalArray = Utils.concatAll(
                                SOUND_FILE_1_10,
                                SOUND_FILE_A_F,
                                EN_SOUND_FILE_10_90,
                                EN_SOUND_FILE_0_20,
                                EN_SOUND_FILE_A_F,
                                CN_SOUND_FILE_1_10,
                                CN_SOUND_FILE_A_F);
                        for (String name : originalArray) {
                            textToSpeech.addEarcon(
                                    "[" + name + "]",
                                    context.getPackageName(),
                                    context.getResources()
                                        .getIdentifier(name, "raw", context.getPackageName()));
                        }
                        // Setting English and then Cantonese leaves Cantonese as the active
                        // language.
                        textToSpeech.setLanguage(new Locale("en", "US"));
                        textToSpeech.setLanguage(new Locale("yue", "HK"));

                    } else {
                        // Each setLanguage call replaces the one before it, so the last Sound's
                        // locale ends up active.
                        if (soundList != null && soundList.size() > 0) {
                            for (Sound sound : soundList) {
                                textToSpeech.setLanguage(new Locale(sound.getCode(), sound.getLocation()));
                            }
                        }
                    }
                }
            }
        });

        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                // Only the opening chime carries a startNumber ID, so listeners see one onStart
                // per announcement.
                if (utteranceId != null && utteranceId.startsWith("startNumber")) {
                    Log.i(TAG, "onStart");
                    for (SoundProgressListener onCallListener : getListener()) {
                        onCallListener.onStart();
                    }
                }
            }

            @Override
            public void onDone(String utteranceId) {
                // Only the closing silence carries an endNumber ID, so onDone follows the last
                // segment of an announcement.
                if (utteranceId != null && utteranceId.startsWith("endNumber")) {
                    Log.i(TAG, "onDone");
                    for (SoundProgressListener onCallListener : getListener()) {
                        onCallListener.onDone();
                    }
                }
            }

            @Override
            public void onError(String utteranceId) {

            }
        });

    }

    /**
     * Stops queued output and releases the engine, then nulls it so the play methods return early;
     * listeners are discarded as well.
     */
    public synchronized void destroy() {
        if (this.textToSpeech != null) {
            this.textToSpeech.stop();
            this.textToSpeech.shutdown();
            this.textToSpeech = null;
        }
        listener = new CopyOnWriteArrayList<>();
    }

    public boolean getQueueInterruptable() {
        return this.queueInterruptable;
    }

    public void setQueueInterruptable(boolean queueInterruptable) {
        this.queueInterruptable = queueInterruptable;
    }

    /**
     * Creates a list only if the field is null; callers get the live list, not a copy.
     */
    public List<SoundProgressListener> getListener() {
        if (listener == null) {
            listener = new ArrayList<>();
        }
        return this.listener;
    }

    public void addProgressListener(SoundProgressListener listener) {
        this.listener.add(listener);
    }

    public void removeProgressListener(SoundProgressListener listener) {
        this.listener.remove(listener);
    }

    public void playSound(String currentService) {
        // Passes an empty ticket number.
        playSound(currentService, "");
    }

    /**
     * Queues one announcement for currentService. With service A12 and count 0, the IDs are
     * startNumber_callNumberA12_0 and endNumber_callNumberA12_1.
     */
    public void playSound(String currentService, String ticketNumber) {
        Log.i(TAG, "playSound: " + currentService);

        if (textToSpeech == null) {
            Log.i(TAG, "playSound: tts is not ready");
            return;
        }

        firstUtteranceId = "startNumber" + "_callNumber" + currentService + "_" + (count++);
        lastUtteranceId = "endNumber" + "_callNumber" + currentService + "_" + (count++);

        int queueMode = queueInterruptable ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
        Log.i(TAG, firstUtteranceId);
        Log.i(TAG, lastUtteranceId);

        // Only this chime uses queueMode, so a flush clears earlier announcements while the rest
        // of this one is appended behind it.
        playEarcon("[dd]", queueMode, null, firstUtteranceId);
        playSilentUtterance(100, TextToSpeech.QUEUE_ADD, null);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // For A12, the Cantonese parts A, 10, 2 become [sa], [s10], [s2], and the English
            // parts A, 12 become [ea], [e12]. An empty service throws from substring(1) inside the
            // helpers.
            String[] chineseMsg = getChineseMsg(currentService);
            String[] englishMsg = getEnglishMsg(currentService);

            for (String s : chineseMsg) {
                playEarcon("[s" + s.toLowerCase() + "]", TextToSpeech.QUEUE_ADD, null, null);
            }

            for (String s : englishMsg) {
                playEarcon("[e" + s.toLowerCase() + "]", TextToSpeech.QUEUE_ADD, null, null);
            }
        } else {
            // A null or empty service queues only the chime and the silences, yet listeners still
            // get both callbacks.
            if (!TextUtils.isEmpty(currentService)) {
                if (soundList == null || soundList.size() <= 0) {
                    // Put a space before the first digit for the Cantonese voice
                    String spokenService = currentService;
                    for (int i = 0; i < currentService.length(); i++) {
                        char ch = currentService.charAt(i);
                        if (Character.isDigit(ch)) {
                            spokenService = currentService.replaceFirst(String.valueOf(ch), " " + ch);
                            break;
                        }
                    }

                    //yue
                    textToSpeech.setLanguage(new Locale("yue", "HK"));
                    // Language and rate are set just before each speak call that belongs to that
                    // segment.
                    textToSpeech.setSpeechRate(0.7f);
                    speak(spokenService, TextToSpeech.QUEUE_ADD, null, null);

                    //en
                    textToSpeech.setLanguage(new Locale("en", "US"));
                    textToSpeech.setSpeechRate(0.3f);
                    playSilentUtterance(100, TextToSpeech.QUEUE_ADD, null);

                    speak(currentService, TextToSpeech.QUEUE_ADD, null, null);
                } else {
                    // Each message is a format string with the service as its first argument and
                    // the ticket number as its second. Extra arguments are ignored, so "Number %s"
                    // with A12 speaks Number A12.
                    for (Sound sound : soundList) {
                        textToSpeech.setLanguage(new Locale(sound.getCode(), sound.getLocation()));
                        textToSpeech.setSpeechRate(sound.getRate());
                        playSilentUtterance(100, TextToSpeech.QUEUE_ADD, null);
                        speak(String.format(sound.getMessage(), currentService, ticketNumber), TextToSpeech.QUEUE_ADD, null, null);
                    }
                }
            }
        }

        // This closing silence carries the end ID, so onDone fires after the last spoken or earcon
        // segment.
        playSilentUtterance(100, TextToSpeech.QUEUE_ADD, lastUtteranceId);
    }

    /**
     * Follows the same sequence as playSound's configured branch, but the whole argument array
     * feeds String.format. The first argument names the IDs, so a call with no arguments throws.
     * With an empty Sound list, only the chime and the silences play.
     */
    public void playConfigSound(String... currentService) {
        Log.i(TAG, "playConfigSound: " + Arrays.toString(currentService));

        if (textToSpeech == null) {
            Log.i(TAG, "playSound: tts is not ready");
            return;
        }

        firstUtteranceId = "startNumber" + "_callNumber" + currentService[0] + "_" + (count++);
        lastUtteranceId = "endNumber" + "_callNumber" + currentService[0] + "_" + (count++);

        int queueMode = queueInterruptable ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
        Log.i(TAG, firstUtteranceId);
        Log.i(TAG, lastUtteranceId);

        playEarcon("[dd]", queueMode, null, firstUtteranceId);
        playSilentUtterance(100, TextToSpeech.QUEUE_ADD, null);

        if (soundList != null && soundList.size() > 0) {
            for (Sound sound : soundList) {
                textToSpeech.setLanguage(new Locale(sound.getCode(), sound.getLocation()));
                textToSpeech.setSpeechRate(sound.getRate());
                playSilentUtterance(100, TextToSpeech.QUEUE_ADD, null);
                speak(String.format(sound.getMessage(), (Object[]) currentService), TextToSpeech.QUEUE_ADD, null, null);
            }
        }

        playSilentUtterance(100, TextToSpeech.QUEUE_ADD, lastUtteranceId);
    }

    /**
     * Speaks one Sound's message as written, without formatting, in its own locale and rate,
     * framed by the same chime and start and end IDs.
     */
    public void playSpeech(Sound sound) {
        Log.i(TAG, "playSound: " + sound.getMessage());

        if (textToSpeech == null) {
            Log.i(TAG, "playSound: tts is not ready");
            return;
        }

        firstUtteranceId = "startNumber" + "_playSpeech" + "_" + (count++);
        lastUtteranceId = "endNumber" + "_playSpeech" + "_" + (count++);

        int queueMode = queueInterruptable ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
        Log.i(TAG, firstUtteranceId);
        Log.i(TAG, lastUtteranceId);

        playEarcon("[dd]", queueMode, null, firstUtteranceId);
        playSilentUtterance(100, TextToSpeech.QUEUE_ADD, null);

        textToSpeech.setLanguage(new Locale(sound.getCode(), sound.getLocation()));
        textToSpeech.setSpeechRate(sound.getRate());
        speak(sound.getMessage(), TextToSpeech.QUEUE_ADD, null, null);

        playSilentUtterance(100, TextToSpeech.QUEUE_ADD, lastUtteranceId);
    }

    /**
     * From Lollipop on, the overload with a Bundle and an utteranceId is used; earlier versions
     * pass the ID in a parameter map and ignore params.
     */
    private int playEarcon(String earcon, int queueMode, Bundle params, String utteranceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return textToSpeech.playEarcon(earcon, queueMode, params, utteranceId);
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            return textToSpeech.playEarcon(earcon, queueMode, map);
        }
    }

    /**
     * Below Lollipop, the older playSilence call is used, with the ID passed in the map.
     */
    private int playSilentUtterance(long durationInMs, int queueMode, String utteranceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return textToSpeech.playSilentUtterance(durationInMs, queueMode, utteranceId);
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            return textToSpeech.playSilence(durationInMs, queueMode, map);
        }
    }

    private int speak(String text, int queueMode, Bundle params, String utteranceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return textToSpeech.speak(text, queueMode, params, utteranceId);
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            return textToSpeech.speak(text, queueMode, map);
        }
    }

    /**
     * Splits a prefix character plus digits into earcon parts. One digit: A5 gives A, 5. Two
     * digits insert 10: A12 gives A, 10, 2; A20 gives A, 2, 10; A35 gives A, 3, 10, 5. Three
     * digits fill a four-slot array one character each; a bare prefix leaves three null slots, and
     * more than three digits overflow the array.
     */
    public String[] getChineseMsg(String currentNumber) {
        String numberOnly = currentNumber.substring(1);              // everything after the leading prefix character
        String[] voiceMsg;
        if (numberOnly.length() == 1) {
            voiceMsg = new String[2];
            for (int i = 0; i < currentNumber.length(); i++) {
                voiceMsg[i] = currentNumber.charAt(i) + "";
            }
        } else if (numberOnly.length() == 2) {
            List<String> list = new ArrayList<>();
            list.add(currentNumber.charAt(0) + "");

            // Subtracting 48, the character code of '0', gives the digit's value; a tens digit of
            // 1 is covered by the 10 alone.
            if (numberOnly.charAt(0) - 48 > 1)            // tens digit is spoken only when above one
                list.add(numberOnly.charAt(0) + "");
            list.add("10");

            if (numberOnly.charAt(1) - 48 > 0)            // units digit is spoken only when not zero
                list.add(numberOnly.charAt(1) + "");

            voiceMsg = new String[list.size()];
            for (int i = 0; i < list.size(); i++)
                voiceMsg[i] = list.get(i);

        } else {
            voiceMsg = new String[4];
            for (int i = 0; i < currentNumber.length(); i++) {
                voiceMsg[i] = currentNumber.charAt(i) + "";
            }
        }
        return voiceMsg;
    }

    /**
     * Two digits up to 20 stay whole, so A15 gives A, 15. Above 20, the tens digit becomes a round
     * number: A37 gives A, 30, 7 and A40 gives A, 40. parseInt throws for non-digit characters,
     * and other lengths behave as in getChineseMsg.
     */
    public String[] getEnglishMsg(String currentNumber) {
        String numberOnly = currentNumber.substring(1);              // everything after the leading prefix character
        String[] voiceMsg;
        if (numberOnly.length() == 1) {
            voiceMsg = new String[2];
            for (int i = 0; i < currentNumber.length(); i++) {
                voiceMsg[i] = currentNumber.charAt(i) + "";
            }
        } else if (numberOnly.length() == 2) {
            List<String> list = new ArrayList<>();

            if (Integer.parseInt(currentNumber.substring(1)) <= 20) {
                voiceMsg = new String[]{currentNumber.charAt(0) + "", currentNumber.substring(1)};
            } else {
                list.add(currentNumber.charAt(0) + "");                         // prefix

                list.add(currentNumber.charAt(1) + "0");                         // tens

                if (numberOnly.charAt(1) - 48 > 0)                               // units, when not zero
                    list.add(currentNumber.charAt(2) + "");

                voiceMsg = new String[list.size()];
                for (int i = 0; i < list.size(); i++)
                    voiceMsg[i] = list.get(i);
            }
        } else {
            voiceMsg = new String[4];
            for (int i = 0; i < currentNumber.length(); i++) {
                voiceMsg[i] = currentNumber.charAt(i) + "";
            }
        }
        return voiceMsg;
    }
}
