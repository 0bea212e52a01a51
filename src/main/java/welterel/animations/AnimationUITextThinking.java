/*
 * Repeats a one-second cycle that appends a growing run of dots to a Text, and restores the text
 * it had when play was called once stop is called.
 */
package welterel.animations;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.scene.text.Text;
import javafx.util.Duration;

public class AnimationUITextThinking extends Transition
{
    private final Text text;
    private final int dotCount;
    private final String stringDots;
    private String originalTextString;

    private static final int DURATION = 1000;

    public AnimationUITextThinking(Text text, int dotCount)
    {
        setCycleDuration(Duration.millis(DURATION));
        setCycleCount(INDEFINITE);
        setInterpolator(Interpolator.LINEAR);

        this.text = text;
        this.dotCount = dotCount + 1;
        this.stringDots = ".".repeat(Math.max(0, this.dotCount));
    }

    @Override
    public void play()
    {
        originalTextString = text.getText();

        super.play();
    }

    @Override
    protected void interpolate(double frac)
    {
        // dotCount was raised by one so the dots step from zero up to the requested number: with 3
        // requested, frac 0 gives none, 0.5 gives two and 0.99 gives three.
        text.setText(originalTextString + stringDots.substring(dotCount - ((int) (dotCount * frac))));
    }

    @Override
    public void stop()
    {
        super.stop();

        text.setText(originalTextString);
    }
}
