/*
 * Stand-in for RushORM (co.uk.rushorm), which no registry serves here: a small object store on
 * Android's SQLite with just the members this app calls. Not the library's code.
 */
package co.uk.rushorm.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** A stored row that keeps its text in a file, named by its id, in the directory it is given. */
public class RushTextFile extends RushObject {

    private String directory;

    public RushTextFile() {
    }

    public RushTextFile(String directory) {
        this.directory = directory;
    }

    public void setText(String text) throws IOException {
        if (getId() == null) {
            save();
        }
        try (FileOutputStream out = new FileOutputStream(file())) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public String getText() throws IOException {
        File file = file();
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public void delete() {
        file().delete();
        super.delete();
    }

    private File file() {
        return new File(directory, getId() + ".txt");
    }
}
