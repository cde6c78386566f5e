package ch.dalsavex.comm.sone;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Two-byte packet codes for commands (COM_) and replies (SIG_). Some numbers belong to more than
 * one constant, for example 16, 17 and 18.
 */
public enum S1PacketCode {
	COM_GO(1),
	COM_JUMP(2),
	COM_REQUESTPROGRESS(7),
	COM_REQUESTTEMPERATURES(8),
	COM_REQUESTSINGLEPOWDERSURFACETEMP(16),
	COM_REQUESTSINGLECHAMBERTEMP(17),
	COM_REQUESTSINGLEIRTEMP(26),
	COM_MOVEPOWDERRESERVOIRPLATFORM(24),
	COM_MOVEPOWDERPRINTPLATFORM(25),
	COM_MAKELAYER(27),
	COM_WARMUPMODE(35),
	COM_GENERALLASERSPEED(23),
	COM_TARGET_POWDERSURFACE_WARMUP(44),

	// < Command to set new target values for the side IR lamps
	COM_TARGET_POWDERSURFACE_PRINT(46),
	// < Command to set new target values for the side IR lamps
	COM_TARGET_CHAMBER_WARMUP(47),
	// < Command to set new target values for the side IR lamps
	COM_TARGET_CHAMBER_PRINT(49),
	// < Command to set new target values for the side IR lamps

	COM_REQUESTCHAMBERTEMP(17),
	COM_REQUESTPOWDERSURFACETEMP(16),
	COM_ABORTPRINT(15),
	COM_STARTPRINT(14),
	COM_INITSYSTEM(30),
	COM_REQUESTPRINTSTATUS(21),
	COM_REQUESTGENERALPRINTERSTATE(19),
	COM_TESTPATTERN(6),
	COM_REQUESTPRINTERID(5),
	COM_CONNECTIONESTABLISHED(52),

	COM_STOPSINTERING_GOCOOLDOWN(55),
	// <
	// Attempt
	// to
	// stop
	// laser
	// the
	// sintering
	// when
	// printing
	COM_FORCESTART_SURFACE_WARMUP(54),
	// <  Attempt to force start surface warmup
	COM_FORCESTART_SINTERING(53),
	// <  Attempt to force start sintering warmup
	COM_EXITCALIBRATION(56),
	// <  Attempt to exit warmup mode and go back to normal printer state
	COM_REQUEST_LIVEPARAMETERS1(57),
	// <  Attempt to init monitor info frame
	COM_REQUEST_SCALINGPARAMETERS1(60),
	// <  Attempt to request scaling values
	COM_SET_SCALINGPARAMETERS1(61),
	// <  Attempt to set scaling values
	COM_SET_TARGETTEMPERATURES1(62),
	// <  Attempt to set target values for powder surface A4 & A5, chamber B1,
	// front lamp IR, right lamp IR
	COM_REQUEST_PRINTWarmupCountdown(64),
	// <  Attempt to request the Print warmup countdown
	COM_GO_POWDERPREPARATION(65),
	// <  Attempt
	// to
	// Go
	// into
	// powder
	// preparation
	// mode
	COM_EXIT_POWDERPREPARATION(66),
	// <  Attempt to Get out of powder preparation mode
	COM_REQUEST_ERRORFRAME(67),
	// <  Attempt to request an error frame
	COM_REQUEST_WARNINGFRAME(68),
	// <  Attempt to request a warning frame
	COM_SETLASERSPEED_COUNTOUR(71),
	// <  Attempt to set the laser speed for countour following
	COM_GOS_INFILL_FOLLOW(72),
	// <  Attempt
	// To
	// Follow
	// The
	// infill
	// pattern
	COM_GOS_CONTOUR_FOLLOW(73),
	// < Attempt To Follow the contour pattern
	COM_SET_LASER_MOUSE_POINTER(77),
	// < Attempt to set the default laser select mouse pointer
	COM_FREEZE_ALL_MOTOR_FUNCTIONS(74),
	// < Attempt to freeze all functions driven by motors (lid open, after
	// warmup)
	COM_REQUEST_PLATFORM_STATE(76),
	// < Attempt to request the platform state: which platform region is
	// currently located where (underneath the print stage partition for
	// instance)
	COM_LAMP_BACK_POWER_FACTOR(50),
	// <  Command to set a new power factor for manual lamp control for the back lamp
	COM_LAMP_LEFT_POWER_FACTOR(34),
	// <  Command to set a new power factor for manual lamp control for the left lamp
	COM_LAMP_FRONT_POWER_FACTOR(33),
	// <  Command to set a new power factor for manual lamp control for the front lamp
	COM_LAMP_RIGHT_POWER_FACTOR(32),
	// <  Command to set a new power factor for manual lamp control for the right lamp
	COM_REQUEST_LAMPS_POWER_FACTOR(78),
	// < Command to set a requests the power factors of the lamps

	SIG_PROGRESS(18),
	SIG_OPERATIONSUCCESSFUL(8),
	SIG_UNKNOWN_COMMAND(12),

	SIG_SINGLETEMPERATURE(18),
	SIG_PRINTSTATUS(22),
	SIG_LIVEPARAMETERS1(58),
	SIG_SCALINGPARAMETERS1(59),
	SIG_WARMUPPrintCountdown(63),
	SIG_WARNINGFRAME(70),
	SIG_ERRORFRAME(69),
	SIG_GENERALPRINTERSTATE(20),
	SIG_PLATFORM_STATE(75),
	SIG_LAMP_POWER_FACTOR(79);


	private final int number;
	private final byte[] bytes = new byte[2];

	/**
	 * Stored little-endian, so 55 becomes {0x37, 0x00}. Only the low 16 bits are kept, and every
	 * code here is below 256, so the second byte is always 0.
	 */
	private S1PacketCode(int number) {
		this.number = number;
		bytes[0] = (byte) (0xFF & number); // lsb
		bytes[1] = (byte) (0xFF & number >> 8); // msb
	}

	/**
	 * Returns the internal array itself. Writing to it changes this code for every user of the
	 * constant.
	 */
	public byte[] tob() {
		return bytes;
	}

	/**
	 * This is an overload, not Object.equals. It only matches an array of exactly two bytes that
	 * equals this code.
	 */
	public boolean equals(byte[] other) {
		return Arrays.equals(bytes, other);
	}

	/**
	 * Scans in declaration order and returns the first match. A shared number always resolves to
	 * the earlier constant: 17 gives COM_REQUESTSINGLECHAMBERTEMP, and 18 gives SIG_PROGRESS.
	 */
	public static S1PacketCode parseByte(byte[] bytes) throws ParseException {
		if (bytes.length == 2) {

			for (S1PacketCode c : S1PacketCode.values()) {
				if (Arrays.equals(c.tob(), bytes)) {
					return c;
				}
			}
			throw new ParseException("Did not recognize byte", bytes[0] & bytes[1] >> 8);

		} else {
			// Input of any length other than 2 is rejected before the lookup.
			throw new IllegalArgumentException("Expected 2 bytes, received " + bytes.length + " bytes.");
		}
	}

	/**
	 * Builds a direct buffer that holds only the code. Its position is left at 2, the same state
	 * as the buffers the commands build by hand.
	 */
	public ByteBuffer createCodeOnlyByteBuffer() {
		ByteBuffer bb = ByteBuffer.allocateDirect(2);
		bb.put(tob());
		return bb;
	}
}
