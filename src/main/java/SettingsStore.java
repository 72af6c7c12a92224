/*
 * Persists the four sound settings in record 1 of the record store named "A" as four bytes:
 * enabled flag, music level, MIDI flag and volume. On first run loadSettings creates the store and
 * its single record, then hands off to saveSettings, which overwrites record 1. canLoadGame only
 * checks whether a named store holds any record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {

    public static int savedMapX;
    public static int savedMapY;

    public static int savedChapter;

    public static int savedMapLevel = -1979;

    // Internals

    private static RecordStore recordStore = null;


    /**
     * Defaults used on first run and whenever reading fails.
     */
    public static final void restoreDefaults() {
        Log.log("Game.defaultSettings() - in");
        SoundManager.enabled = true;
        SoundManager.musicLevel = 50;
        SoundManager.midiEnabled = true;
        SoundManager.volume = 75;
        Log.log("Game.defaultSettings() - out");
    }

    static final void loadSettings() {
        Log.log("Game.loadSettings() - in");
        try {
            SettingsStore.recordStore = RecordStore.openRecordStore("A", true);
            // A new store first gets an empty placeholder record, because setRecord in
            // saveSettings can only replace an existing ID, and the first record of a fresh store
            // gets ID 1. The store is closed before saveSettings opens it again.
            if (SettingsStore.recordStore.getNumRecords() == 0) {
                restoreDefaults();
                SettingsStore.recordStore.addRecord(new byte[0], 0, 0);
                SettingsStore.recordStore.closeRecordStore();
                saveSettings();
            } else {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(SettingsStore.recordStore.getRecord(1)));
                SoundManager.enabled = stream.readBoolean();
                // readByte sign-extends, so a level above 127 saved with writeByte comes back
                // negative: 200 reads as -56.
                SoundManager.musicLevel = stream.readByte();
                SoundManager.midiEnabled = stream.readBoolean();
                SoundManager.volume = stream.readByte();
                SettingsStore.recordStore.closeRecordStore();
            }
        } catch (Throwable thrw) {
            // Closing may fail too, for example when opening failed; that is absorbed and the
            // defaults apply.
            try {
                SettingsStore.recordStore.closeRecordStore();
            } catch (Throwable t) {
            }
            restoreDefaults();
        }
        Log.log("Game.loadSettings() - out");
    }

    static final void saveSettings() {
        Log.log("Game.saveSettings() - in");
        try {
            // Opened without create, so this fails silently when the store does not exist yet.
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

    /**
     * Returns true only when a store with that name exists and holds at least one record; a
     * missing store throws and yields false.
     */
    static final boolean canLoadGame(String recordName) {
        Log.log("canLoadGame() - in");
        boolean hasRecords = false;
        RecordStore recStore = null;
        try {
            recStore = RecordStore.openRecordStore(recordName, false);
            hasRecords = recStore.enumerateRecords(null, null, false).numRecords() > 0;
            recStore.closeRecordStore();
            // Nulled after closing, so the cleanup below closes only a store left open by an
            // exception.
            recStore = null;
            MathUtil.clearCache();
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

        MathUtil.clearCache();

        Log.log("canLoadGame() - out");
        return hasRecords;
    }
}
