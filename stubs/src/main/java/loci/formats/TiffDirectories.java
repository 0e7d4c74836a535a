/*
 * Stand-in for Bio-Formats, which no registry serves here: reads the ASCII fields of each image
 * file directory of a classic TIFF, shared by the stand-in's readers. javax.imageio refuses a
 * DateTime that is not 20 characters long, so the directories are read here directly.
 */
package loci.formats;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TiffDirectories {

    public static final int IMAGE_DESCRIPTION = 270;
    public static final int DATE_TIME = 306;
    private static final int ASCII = 2;

    private TiffDirectories() {
    }

    /**
     * Returns one map a directory, in file order, of its ASCII tags to their text.
     */
    public static List<Map<Integer, String>> read(String id) throws FormatException, IOException {
        ByteBuffer buffer;
        try (FileChannel channel = FileChannel.open(Paths.get(id))) {
            buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        }
        if (buffer.limit() < 8 || buffer.get(0) != buffer.get(1)
                || (buffer.get(0) != 'I' && buffer.get(0) != 'M')) {
            throw new FormatException(id + ": this stand-in reads TIFF-based files only");
        }
        buffer.order(buffer.get(0) == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        // Only classic TIFF passes: BigTIFF, with version 43, is refused, though Bio-Formats reads
        // it.
        if (buffer.getShort(2) != 42) {
            throw new FormatException(id + ": this stand-in reads TIFF-based files only");
        }
        List<Map<Integer, String>> directories = new ArrayList<>();
        try {
            long offset = Integer.toUnsignedLong(buffer.getInt(4));
            while (offset != 0 && directories.size() < buffer.limit() / 12) {
                int entries = Short.toUnsignedInt(buffer.getShort((int) offset));
                Map<Integer, String> fields = new HashMap<>();
                for (int i = 0; i < entries; i++) {
                    int entry = (int) offset + 2 + 12 * i;
                    int count = buffer.getInt(entry + 4);
                    // Only ASCII entries are kept and numeric tags are dropped, unlike
                    // Bio-Formats' TIFF parsing, which keeps every tag.
                    if (buffer.getShort(entry + 2) == ASCII) {
                        int start = count <= 4 ? entry + 8 : buffer.getInt(entry + 8);
                        byte[] text = new byte[count];
                        buffer.position(start);
                        buffer.get(text);
                        String value = new String(text, StandardCharsets.UTF_8);
                        int end = value.indexOf('\0');
                        fields.put(Short.toUnsignedInt(buffer.getShort(entry)),
                                end < 0 ? value : value.substring(0, end));
                    }
                }
                directories.add(fields);
                offset = Integer.toUnsignedLong(buffer.getInt((int) offset + 2 + 12 * entries));
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new FormatException(id + ": damaged TIFF directory", e);
        }
        if (directories.isEmpty()) {
            throw new FormatException(id + ": no image directory");
        }
        return directories;
    }
}
