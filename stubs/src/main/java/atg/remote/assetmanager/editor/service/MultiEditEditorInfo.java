// Stand-in for the host platform's class: several assets edited at once (no single asset).
package atg.remote.assetmanager.editor.service;

public class MultiEditEditorInfo extends AssetEditorInfo {
}
