/*
 * Mutable print progress signal holding current layer, layer total and estimated percentage, all
 * boxed, so each may be null.
 */
package ch.dalsavex.comm.signals;

public interface Progress extends Signal {
	public Integer getCurrentLayer();
	public void setCurrentLayer(Integer currentLayer);
	
	public Integer getLayerTotal();
	public void setLayerTotal(Integer layerTotal);
	
	public Double getEstimatedPercentage();
	public void setEstimatedPercentage(Double estimatedPercentage);
}
