/*
 * Opens an archive as a ZIP stream, reads its leading property-list entry into the array under
 * "Records", and offers checked casts and a stream copy to ArchiveExtractor. countRecords follows
 * the same reading path only to count records, mapping format and read failures to 0 and -1.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.net.Uri;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads .mya archives: a ZIP whose first entry is a property list of the records, followed by one
 * entry per attached file.
 */
final class ArchiveReader {
    /**
     * The name the first entry must have; ArchiveRunnable writes it first.
     */
    static final String LIST_ENTRY = "records.plist";
    /**
     * Each attached file is an entry named by this prefix plus its stored file name.
     */
    static final String FILE_PREFIX = "files/";

    private final Context context;

    ArchiveReader(Context context) {
        this.context = context;
    }

    /**
     * The number of records in the archive: 0 when it is empty or no archive, -1 when it can't be
     * read.
     */
    final int countRecords(Uri uri) {
        final StreamHolder holder = new StreamHolder();
        try {
            final InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) return -1;
            holder.stream = in;
            // Reads only the first entry; the file entries are never read here.
            return readRecords(open(in)).count();
        }
        catch (ArchiveFormatException e) {
            // Tells "not an archive" (0) apart from an unreadable stream (-1).
            return 0;
        }
        catch (Exception e) {
            return -1;
        }
        finally {
            if (holder.stream != null) new StreamCloser(holder).run();
        }
    }

    static ZipInputStream open(InputStream in) {
        return new ZipInputStream(new BufferedInputStream(in));
    }

    /**
     * Reads the property list entry, which must come first, and returns its array of records.
     */
    static NSArray readRecords(ZipInputStream zip) throws IOException, ArchiveFormatException {
        final ZipEntry entry = zip.getNextEntry();
        // An empty ZIP, or one whose first entry has any other name, such as a plain ZIP of files,
        // is rejected.
        if (entry == null || !LIST_ENTRY.equals(entry.getName()))
            throw new ArchiveFormatException("no record list");

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole list is held in memory before parsing.
        copy(zip, bytes);
        final NSObject root;
        try {
            root = PropertyListParser.parse(bytes.toByteArray());
        }
        catch (Exception e) {
            // Any parser failure counts as a wrong format, not a read error.
            throw new ArchiveFormatException("unreadable record list");
        }
        if (!(root instanceof NSDictionary))
            throw new ArchiveFormatException("no record list");
        // A missing or non-array "Records" value also raises ArchiveFormatException; the stream is
        // left just after the first entry.
        return array(((NSDictionary) root).objectForKey("Records"));
    }

    static NSArray array(NSObject node) throws ArchiveFormatException {
        if (!(node instanceof NSArray)) throw new ArchiveFormatException("array expected");
        return (NSArray) node;
    }

    static NSDictionary dictionary(NSObject node) throws ArchiveFormatException {
        if (!(node instanceof NSDictionary)) throw new ArchiveFormatException("dictionary expected");
        return (NSDictionary) node;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int read;
        // Loops until read returns -1; neither stream is closed here.
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
    }
}
