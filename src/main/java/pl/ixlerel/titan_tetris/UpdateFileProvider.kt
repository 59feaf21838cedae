/*
 * An empty FileProvider subclass; all its behaviour comes from FileProvider.
 */
package pl.ixlerel.titan_tetris

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
