package me.lorlato.sdk.cache;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Files kept in a folder of the given name under the app's cache folder.
 */
public final class ResourceCache
{
    private static ResourceCache instance;

    private final File folder;

    public ResourceCache(Context context, String name)
    {
        folder = new File(context.getCacheDir(), name);
        folder.mkdirs();
    }

    public static void setInstance(ResourceCache cache)
    {
        instance = cache;
    }

    public static ResourceCache getInstance()
    {
        return instance;
    }

    /**
     * The file's text, or null when there is none.
     */
    public String read(String name)
    {
        try {
            return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The file as an image, or null when there is none.
     */
    public Drawable readDrawable(String name)
    {
        return Drawable.createFromPath(new File(folder, name).getPath());
    }

    /**
     * Writes the stream to the file and closes it.
     */
    public void write(String name, InputStream in) throws IOException
    {
        try (InputStream source = in) {
            Files.copy(source, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void delete(String name)
    {
        new File(folder, name).delete();
    }
}
