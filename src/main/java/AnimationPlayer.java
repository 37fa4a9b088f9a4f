/*
 * Plays an Animation by tracking a sequence, a frame within it and a tick count within that frame.
 * update advances the tick and moves to the next frame, looping back to the first, unless the
 * engine is paused. draw chooses what to render from those same fields. A negative tick, as set by
 * setFrame, stops update and makes draw show a single fixed frame.
 */
import javax.microedition.lcdui.Graphics;

final class AnimationPlayer {

    public Animation animation;
    int sequence;
    int frame;
    int tick;
    int x;
    int y;
    int slots[];

    AnimationPlayer() {
       x = 0;
       y = 0;
       slots = new int[4];
    }

    AnimationPlayer(Animation anim, int unusedX, int unusedY) {
       x = 0;
       y = 0;
       animation = anim;
       slots = new int[4];
    }

    final void setAnimation(Animation anim) {
        animation = anim;
        sequence  = 0;
        frame     = 0;
        tick      = 0;
    }

    final void setSequence(int seq) {
        if (seq != sequence) {
            sequence = seq;
            frame    = 0;
            tick     = 0;
        }
    }

    final void setFrame(int f) {
        frame    = f;
        // Setting tick to -1 makes update return at once and makes draw skip the sequence
        // branches, so the frame stays static.
        sequence = -1;
        tick     = -1;
    }

    /**
     * Finished means being on the last frame with the tick at duration - 1, or on a zero-duration
     * last frame; e.g. 3 frames of duration 4 finish at frame 2, tick 3.
     */
    final boolean isFinished() {
        if (frame != animation.getFrameCount(sequence) - 1) {
            return false;
        }

        int duration = animation.getFrameDuration(sequence, frame);
        if (duration != 0) {
            if (tick < duration - 1) {
                return false;
            }
        }
        return true;
    }

    final void draw(Graphics g) {
        if (animation == null) {
            return;
        }

        if (tick >= 0) {
          animation.drawSequenceFrame(g, sequence, frame, x, y, 0, 0, 0);
        }
        else if (sequence >= 0) {
          animation.drawSequence(g, sequence, x, y, 0);
        }
        else if (frame >= 0) {
          animation.drawFrame(g, frame, x, y, 0, 0, 0);
        }
    }

    final void update() {
        if (animation == null || GameEngine.paused) {
            return;
        }
        
        if (tick < 0) {
            return;
        }

        int duration = animation.getFrameDuration(sequence, frame);
        // A zero duration holds the current frame indefinitely.
        if (duration == 0) {
            return;
        }

        // Move to the next frame once the current one has lasted its duration
        if (++tick >= duration) {
            tick = 0;
            ++frame;

            // Wraps past the last frame so the sequence loops.
            if (frame >= animation.getFrameCount(sequence)) {
                frame = 0;
            }
        }
    }
}
