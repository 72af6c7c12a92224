/**
 * Plays one sound effect off the caller's thread: run passes the stored effect id and priority to
 * the owning SoundManager's playEffect.
 */
final class SoundThread
extends Thread
{
    private SoundManager owner;
    private int kind;
    private int effectId;
    private int priority;

    SoundThread(SoundManager owner, int kind, int effectId, int priority) {
        this.owner = owner;
        this.kind = kind;
        this.effectId = effectId;
        this.priority = priority;
    }

    public final void run() {
        owner.playEffect(effectId, priority);
    }
}
