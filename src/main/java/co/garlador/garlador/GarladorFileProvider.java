package co.garlador.garlador;

import androidx.core.content.FileProvider;

/** Hands the SDK's media files to the app chosen for a share (authority "<package>.garlador_file_provider"). */
public class GarladorFileProvider extends FileProvider {
}
