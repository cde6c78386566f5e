/*
 * Streams a Build into a Kit bin file: a zeroed 512-byte header, then, for each z slice, a
 * make-layer record, a follow marker whenever the vector family changes, and one go or jump record
 * per vector. LayerKitBin holds a make-layer command with its list of CommandBin records. setBuild
 * must run before writeOut, which reads the build's maximum z, config and cross sections directly.
 */
package ch.dalsavex.comm.kit;

import ch.dalsavex.build.api.Build;
import ch.dalsavex.build.api.iteration.VectorFamily;
import ch.dalsavex.build.api.iteration.VectorIterator;
import ch.dalsavex.build.api.iteration.VectorType;
import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.PrintJob;
import ch.dalsavex.comm.commands.Command;
import ch.dalsavex.comm.kit.commands.GoKit;
import ch.dalsavex.comm.kit.commands.JumpKit;
import ch.dalsavex.comm.kit.commands.MakeLayerKit;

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

/**
 * This class in combination with the build.api.Build-class represents a
 * print job. It is the middleware between the communication library, the
 * build library and a bin file.
 *
 */
public class PrintJobKit implements PrintJob {

	ArrayList<LayerKitBin> layers = new ArrayList<>();
	private static final int HEADER_SIZE = 512;
	private ConnectedPrinterKit printer;
	private Build build;

	/**
	 * The add methods cast, so only CommandBin instances may be passed. Single adds throw
	 * ClassCastException; the list casts are unchecked, so a wrong element fails only when it is
	 * later read.
	 */
	public static class LayerKitBin implements PrintJob.Layer {

		/** make layer command */
		private final MakeLayerKit makeLayer;
		/** commands for laser and galvo */
		private final ArrayList<CommandBin> cos = new ArrayList<>();

		public LayerKitBin(MakeLayerKit makeLayer) {
			this.makeLayer = makeLayer;
		}

		/** @return make layer command (zHeight, layerNumber) */
		@Override
		public MakeLayerKit getMakeLayerCommand() {
			return makeLayer;
		}

		/** @return a reference to the underlying list of laser and galvo commands */
		@Override
		public List<CommandBin> getLayerCommands() {
			return cos;
		}

		/** append all <code>commandObjects</code> to current layer */
		@Override
		public void addAllLayerCommands(List<? extends Command> commandObjects) {
			cos.addAll((List<? extends CommandBin>) commandObjects);
		}

		/** append all <code>commandObjects</code> to current layer at position index */
		@Override
		public void addAllLayerCommands(int index, List<? extends Command> commandObjects) {
			cos.addAll(index, (List<? extends CommandBin>) commandObjects);
		}

		/** append <code>commandObject</code> at the end */
		@Override
		public void addLayerCommand(Command cob) {
			cos.add((CommandBin) cob);
		}

		/** append <code>commandObject</code> at position index */
		@Override
		public void addLayerCommand(int index, Command cob) {
			cos.add(index, (CommandBin) cob);
		}
	}

	public void writeOut(File f) throws FileNotFoundException, IOException {
		try (FileChannel outChannel = new FileOutputStream(f).getChannel()) {

			// write header
			ByteBuffer header = ByteBuffer.allocateDirect(HEADER_SIZE);
			header.put(new byte[HEADER_SIZE]);
			header.flip();
			outChannel.write(header);

			int maxZ = build.findMaximumZ();
			int emptyLayers = 0;

			// One make-layer, go and jump object and the two marker buffers are built once and
			// reused for every record; only their fields change before each toBytes.
			CommObjectFactoryKit cof = new CommObjectFactoryKit();
			MakeLayerKit mkLayer = cof.createComMakeLayer(1f, 0, 1.5f);
			float layerThickness = build.getConfig().getLayerThickness() / 1000f;
			ByteBuffer infillFollowsBB = cof.createComGosInfillFollow().toBytes();
			ByteBuffer boundaryFollowsBB = cof.createComGosContourFollow().toBytes();
			GoKit go = cof.createGo(new Vector2());
			JumpKit jump = cof.createJump(new Vector2());
			int emptyLayerCounter = 0;
			int layerNr = 0;

			for (int i = 0; i <= maxZ; i++) {
				VectorIterator vectorIterator = build.crossSectionVectorIterator(i);
				
				// An empty slice still gets a make-layer record until more than
				// getMaxNumEmptyLayers empty slices come in a row. After that, slices are skipped
				// without advancing layerNr. With a maximum of 2, three empty slices give two
				// layers, and any slice with vectors resets the count.
				if (!vectorIterator.hasNext()) {
					emptyLayerCounter++;
					if (emptyLayerCounter > build.getConfig().getMaxNumEmptyLayers() )
						continue;
				}
				else
					emptyLayerCounter=0;

					mkLayer.setLayerNumber(layerNr);
					// z comes from layerNr, not the slice index i, so skipped slices leave no gap:
					// with a config thickness of 100, layer 4 gets 0.5.
					mkLayer.setZ((layerNr + 1) * layerThickness);

					ByteBuffer mkLayerBB = mkLayer.toBytes();
					// toBytes returns the buffer positioned after its content, so it is flipped
					// before writing.
					mkLayerBB.flip();
					outChannel.write(mkLayerBB);

					// Reset for each layer, so the first vector of a layer always writes its
					// family marker.
					VectorFamily previousFamily = null;
					try {
						// The loop ends only when next() throws NoSuchElementException; the catch
						// is where layerNr advances, including for emitted empty slices.
						while (true) {
							Vector2 vector = (Vector2) vectorIterator.next();

							if (vectorIterator.vectorFamily() != previousFamily) {
								switch (vectorIterator.vectorFamily()) {
								case INFILL -> {
									// A full write leaves position at limit, so flipping the
									// reused buffer rewinds it to the same marker bytes.
									infillFollowsBB.flip();
									outChannel.write(infillFollowsBB);
									;
								}

								case BOUNDARY_INFILL_OFFSET, BOUNDARY_ORIGINAL, BOUNDARY_OFFSET -> {
									boundaryFollowsBB.flip();
									outChannel.write(boundaryFollowsBB);
									;
								}
								default -> {
								}
								}
								previousFamily = vectorIterator.vectorFamily();
							}

							// Any vector type other than GO is sent as a jump.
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
					} catch (NoSuchElementException e) {
						layerNr++;
					}
			}
		}
	}

	@Override
	public ConnectedPrinter getPrinter() {
		return this.printer;
	}

	/**
	 * Throws ClassCastException for any ConnectedPrinter that is not a ConnectedPrinterKit.
	 */
	public void setPrinter(ConnectedPrinter printer) {
		this.printer = (ConnectedPrinterKit) printer;
	}

	@Override
	public void setBuild(Build build) {
		this.build = build;
	}

	@Override
	public Build getBuild() {
		return build;
	}


}
