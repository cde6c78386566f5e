package ch.dalsavex.central.ddd;

/**
 * 
 * wrapper class holding the preview and print platform dimensions
 * in one place
 *
 */
public class PrintPreviewDimension {
	
	/**
	 * PREVIOUS is the mode a new instance starts with.
	 */
	public static enum PreviewMode {
		FIT, 	// preview fit stl to printplatform
		PLATFORM, 	// preview = printplatform 
		MANUAL, // preview set to supplied values
		PREVIOUS;
	}

	/**
	 * printing zone what can be found on printplatform
	 */
	private float	previewLayerXmin = 0;			
	/**
	 * All preview bounds start at 0 until set. The setters store values as given and never check
	 * that min stays at or below max.
	 */
	private float	previewLayerXmax = 0;
	private float	previewLayerYmin = 0;
	private float	previewLayerYmax = 0;
	
	/**
	 * Platform dimensions are fixed at construction. Only the preview and manual bounds change
	 * afterwards.
	 */
	private final float printPlatformXdim;
	private final float printPlatformYdim;
	
	/* user given dimensions for session */
	private float  	manualXmin = 0;
	/**
	 * Manual bounds start at 0. Nothing keeps min at or below max or inside the platform.
	 */
	private float  	manualXmax = 0;
	private float  	manualYmax = 0;
	private float  	manualYmin = 0;
	
	private PreviewMode previewMode = PreviewMode.PREVIOUS;

	/**
	 * Preview mode starts as PREVIOUS, and all bounds start at 0.
	 */
	public PrintPreviewDimension(float printPlatformXdim, float printPlatformYdim) {
		this.printPlatformXdim = printPlatformXdim;
		this.printPlatformYdim = printPlatformYdim;
	}

	public float getManualXmin() {
		return manualXmin;
	}

	public void setManualXmin(float manualXmin) {
		this.manualXmin = manualXmin;
	}

	public float getManualXmax() {
		return manualXmax;
	}

	public void setManualXmax(float manualXmax) {
		this.manualXmax = manualXmax;
	}

	public float getManualYmax() {
		return manualYmax;
	}

	public void setManualYmax(float manualYmax) {
		this.manualYmax = manualYmax;
	}

	public float getManualYmin() {
		return manualYmin;
	}

	public void setManualYmin(float manualYmin) {
		this.manualYmin = manualYmin;
	}

	public PreviewMode getPreviewMode() {
		return previewMode;
	}

	public void setPreviewMode(PreviewMode previewMode) {
		this.previewMode = previewMode;
	}

	/**
	 * @return left border of printzone (seen from front)
	 */
	public float getPreviewLayerXmin() {
		return previewLayerXmin;
	}

	/**
	 * @param previewLayerXmin left border of printzone (seen from front)
	 */
	public void setPreviewLayerXmin(float previewLayerXmin) {
		this.previewLayerXmin = previewLayerXmin;
	}

	/**
	 * @return right border of printzone (seen from front)
	 */
	public float getPreviewLayerXmax() {
		return previewLayerXmax;
	}

	/**
	 * @param previewLayerXmax right border of printzone (seen from front)
	 */
	public void setPreviewLayerXmax(float previewLayerXmax) {
		this.previewLayerXmax = previewLayerXmax;
	}

	/**
	 * @return back border of printzone (seen from front)
	 */
	public float getPreviewLayerYmin() {
		return previewLayerYmin;
	}

	/**
	 * @param previewLayerYmin back border of printzone (seen from front)
	 */
	public void setPreviewLayerYmin(float previewLayerYmin) {
		this.previewLayerYmin = previewLayerYmin;
	}

	/**
	 * @return front border of printzone (seen from front)
	 */
	public float getPreviewLayerYmax() {
		return previewLayerYmax;
	}

	/**
	 * @param previewLayerYmax front border of printzone (seen from front)
	 */
	public void setPreviewLayerYmax(float previewLayerYmax) {
		this.previewLayerYmax = previewLayerYmax;
	}

	public float getPrintPlatformXdim() {
		return printPlatformXdim;
	}

	public float getPrintPlatformYdim() {
		return printPlatformYdim;
	}
}
