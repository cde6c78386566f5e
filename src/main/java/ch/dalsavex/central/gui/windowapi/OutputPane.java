/*
 * Abstract TopPane that creates named output channels, each accepting text one line at a time.
 */
package ch.dalsavex.central.gui.windowapi;

public abstract class OutputPane extends TopPane {

    public abstract OutputChannel createOutputBox(String nameOfOutputBox);

    /**
     * This is an inner, non-static class, so each channel needs an enclosing OutputPane instance.
     */
    public abstract class OutputChannel {
        protected final String outputName;
        public OutputChannel(String outputName) {
            this.outputName = outputName;
        }
        public abstract void println(String line);
    }
}
