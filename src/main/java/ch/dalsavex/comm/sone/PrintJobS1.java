/*
 * Holds a build and its target S1 printer and writes the build as an S1 binary job file. writeOut
 * first writes a zeroed 512-byte header. Then, for each cross section up to the build's maximum z,
 * it writes a make-layer command followed by that layer's go and jump commands, with an infill or
 * contour marker wherever the vector family changes. The command objects come from
 * CommObjectFactoryS1m5, are created once and are reused, each repositioned and re-serialised
 * before it is written. setBuild must be called before writeOut. LayerS1Bin pairs a make-layer
 * command with a list of binary commands.
 */
package ch.dalsavex.comm.sone;

import ch.dalsavex.build.api.Build;
import ch.dalsavex.build.api.iteration.VectorFamily;
import ch.dalsavex.build.api.iteration.VectorIterator;
import ch.dalsavex.build.api.iteration.VectorType;
import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.PrintJob;
import ch.dalsavex.comm.commands.Command;
import ch.dalsavex.comm.sone.commands.GoS1;
import ch.dalsavex.comm.sone.commands.JumpS1;
import ch.dalsavex.comm.sone.commands.MakeLayerS1;

import com.badlogic.gdx.math.Vector2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

public class PrintJobS1 implements PrintJob {

    ArrayList<LayerS1Bin> layers = new ArrayList<>();

    private static final int HEADER_SIZE = 512;

    private ConnectedPrinterS1 printer;
    private Build build;

    private Consumer<File> printJobWriter;

    /**
     * Writes an S1 binary format to the given file.
     *
     * @param file
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void writeOut(File file) throws FileNotFoundException, IOException {

        // Try-with-resources closes the channel, and with it the underlying stream, even when a
        // write throws.
        try (FileChannel outChannel = new FileOutputStream(file).getChannel()) {
            {
                // put moves the position to 512, and flip sets position 0 and limit 512, so the
                // write sends the whole zeroed header.
                ByteBuffer header = ByteBuffer.allocateDirect(HEADER_SIZE);
                header.put(new byte[HEADER_SIZE]); // 512 times 0
                header.flip();
                outChannel.write(header);
            }
            int maxZ = build.findMaximumZ();
            int emptyLayers = 0; //number of layers currently empty
            CommObjectFactoryS1m5 cof = new CommObjectFactoryS1m5();
            // A single MakeLayerS1 is reused; its number and z are reset for each layer that is
            // written.
            MakeLayerS1 mkLayer = cof.createComMakeLayer(1f, 0, 1.5f);
            float layerThickness = this.build.getConfig().getLayerThickness() / 1000.0f;
            // Serialised once and written again on every family change. After a write the position
            // equals the limit, so each flip resets the position to 0 with the same limit and the
            // same bytes go out again.
            ByteBuffer infillFollowsBB = cof.createComGosInfillFollow().toBytes();
            ByteBuffer boundaryFollowsBB = cof.createComGosContourFollow().toBytes();
            GoS1 go = cof.createGo(new Vector2());
            JumpS1 jump = cof.createJump(new Vector2());

            // Counts consecutive empty cross sections; any non-empty one resets it to 0.
            int emptyLayerCounter = 0;
            // Counts only the layers actually written, so it falls behind i once empty sections
            // are skipped. With a limit of 2, empty sections 5, 6 and 7 give counter values 1, 2
            // and 3; section 7 is skipped, and layerNr then stays one below i.
            int layerNr = 0;

            // Inclusive bound: cross sections 0 through maxZ are all visited.
            for (int i = 0; i <= maxZ; i++) {
                VectorIterator vectorIterator = build.crossSectionVectorIterator(i);

                if (!vectorIterator.hasNext()) {
                    //the current cross section is empty
                    emptyLayerCounter++;
                    if (emptyLayerCounter > build.getConfig()
                            .getMaxNumEmptyLayers()) {
                        //we've exceeded the maximum number of
                        //allowed empty layers. Skip further
                        //layers
                        continue;
                    }
                } else {
                    emptyLayerCounter = 0;
                }

                //make layer
                {
                    // Number and z come from layerNr, not i, so the written layers stay contiguous
                    // after skips. The first layer gets z equal to one layer thickness.
                    mkLayer.setLayerNumber(layerNr);
                    mkLayer.setZ((layerNr + 1) * layerThickness);
                    ByteBuffer mkLayerBB = mkLayer.toBytes();
                    mkLayerBB.flip();
                    outChannel.write(mkLayerBB);
                }

                // Reset for each layer, so the first infill or boundary vector of every layer
                // writes its marker again.
                VectorFamily previousFamily = null;

                //alll vectors of one layer
                try {
                    while (true) {

                        // next is called without checking hasNext; the NoSuchElementException
                        // catch below is what ends the layer.
                        Vector2 vector = vectorIterator.next();

                        if (vectorIterator.vectorFamily() != previousFamily) {
                            //the vector family (infill/perimeter/etc) changed
                            switch (vectorIterator.vectorFamily()) {
                                case INFILL:
                                    infillFollowsBB.flip();
                                    outChannel.write(infillFollowsBB);
                                    break;

                                case BOUNDARY_OFFSET:
                                case BOUNDARY_ORIGINAL:
                                case BOUNDARY_INFILL_OFFSET:
                                    boundaryFollowsBB.flip();
                                    outChannel.write(boundaryFollowsBB);
                                    break;

                            }
                            previousFamily = vectorIterator.vectorFamily();
                        }

                        // Every vector type other than GO is written as a jump.
                        if (vectorIterator.vectorType() == VectorType.GO) {
                            go.setXY(vector.x, vector.y);
                            ByteBuffer goBB = go.toBytes();
                            goBB.flip();
                            outChannel.write(goBB);
                        } else {
                            jump.setXY(vector.x, vector.y);
                            ByteBuffer jumpBB = jump.toBytes();
                            jumpBB.flip();
                            outChannel.write(jumpBB);
                        }
                    }
                } catch (NoSuchElementException nsee) {
                    //this is reached once all vectors of a certain layer have been enumerated through
                }
                // Incremented for every layer written, including empty layers within the allowed
                // run.
                layerNr++;
            }
        }
    }

    public ConnectedPrinter getPrinter() {
        return printer;
    }

    /**
     * The cast throws ClassCastException for a printer that is not a ConnectedPrinterS1; null
     * passes through.
     */
    public void setPrinter(ConnectedPrinter printer) {
        this.printer = (ConnectedPrinterS1) printer;
    }

    public void setBuild(Build build) {
        this.build = build;
    }

    public Build getBuild() {
        return this.build;
    }

    /**
     * Pairs one layer's make-layer command with the binary commands that follow it.
     * getLayerCommands returns the internal list itself, so changes through it affect this layer.
     */
    public static class LayerS1Bin implements Layer {

        private final MakeLayerS1 makeLayer;
        private final ArrayList<CommandBin> cos = new ArrayList<>();

        public LayerS1Bin(MakeLayerS1 makeLayer) {
            this.makeLayer = makeLayer;
        }

        @Override
        public MakeLayerS1 getMakeLayerCommand() {
            return makeLayer;
        }

        public List<CommandBin> getLayerCommands() {
            return cos;
        }

        /**
         * Elements must be CommandBin instances; the generic cast does not check them when they
         * are added.
         */
        public void addAllLayerCommands(List<? extends Command> commandObjects) {
            cos.addAll((List<? extends CommandBin>) commandObjects);
        }

        /**
         * index follows List.addAll rules: from 0 to the current size, otherwise
         * IndexOutOfBoundsException.
         */
        public void addAllLayerCommands(int index, List<? extends Command> commandObjects) {
            cos.addAll(index, (List<? extends CommandBin>) commandObjects);
        }

        /**
         * This cast is checked, so a command that is not a CommandBin throws ClassCastException at
         * once.
         */
        public void addLayerCommand(Command cob) {
            cos.add((CommandBin)cob);
        }

        public void addLayerCommand(int index, Command cob) {
           cos.add(index, (CommandBin)cob);
        }
    }

}
