/*
 * Holds a download's id, title, status and byte progress.
 */
package ir.pelretro.app.DataClasses;

public class Download {
    public long id;
    public long totalBytes;
    public int status;
    public String title;
    public long currentBytes;
}
