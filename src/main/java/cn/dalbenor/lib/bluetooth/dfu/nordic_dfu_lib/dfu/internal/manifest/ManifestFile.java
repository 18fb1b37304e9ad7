package cn.dalbenor.lib.bluetooth.dfu.nordic_dfu_lib.dfu.internal.manifest;

/**
 * This class represents a manifest file included in a ZIP Distribution packet.
 */
public class ManifestFile {
	private Manifest manifest;
	
	/**
	 * Returns the manifest object representing the whole content of the manifest.json file in the DFU ZIP file
	 * @return manifest object
	 */
	public Manifest getManifest() {
		// Nothing in this class assigns the field, so callers can get null back.
		return manifest;
	}
}
