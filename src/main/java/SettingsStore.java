import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {

    public static int volumeLevel;
    public static int difficultyLevel;

    public static int vibrationFlag;

    public static int settingsVersion = -1979;

    // Internals

    private static RecordStore recordStore = null;


    public static final void restoreDefaults() {
        Log.log("Game.defaultSettings() - in");
        SoundManager.enabled = true;
        SoundManager.musicLevel = 50;
        SoundManager.midiEnabled = true;
        SoundManager.volume = 75;
        Log.log("Game.defaultSettings() - out");
    }

    static final void saveSettings() {
        Log.log("Game.saveSettings() - in");
        try {
            SettingsStore.recordStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeBoolean(SoundManager.enabled);
            stream.writeByte(SoundManager.musicLevel);
            stream.writeBoolean(SoundManager.midiEnabled);
            stream.writeByte(SoundManager.volume);
            SettingsStore.recordStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            SettingsStore.recordStore.closeRecordStore();
        } catch (Throwable thrw) {
        }
        Log.log("Game.saveSettings() - out");
    }

    static final boolean canLoadGame2(String recordName) {
        Log.log("canLoadGame() - in");
        boolean hasRecords = false;
        RecordStore recStore = null;
        try {
            recStore = RecordStore.openRecordStore(recordName, false);
            hasRecords = recStore.enumerateRecords(null, null, false).numRecords() > 0;
            recStore.closeRecordStore();
            recStore = null;
            MathUtil.flushCache();
        } catch(Exception ex) {
            hasRecords = false;
            Log.log("Menu.canLoadGame() - exception : " + ex.toString());
        }

        if(recStore != null) {
            try {
                recStore.closeRecordStore();
            } catch(Exception ex) {
                Log.log("Menu.canLoadGame() - exception : " + ex.toString());
            }
        }

        MathUtil.flushCache();

        Log.log("canLoadGame() - out");
        return hasRecords;
    }
}
