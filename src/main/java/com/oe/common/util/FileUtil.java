/*
 * Copies class-path resource trees and single resources to disk, deletes and copies directory
 * trees, writes SHA-256 side files, keeps time-stamped archive copies and splits file names into
 * base and suffix. The resource copy opens a zip file system when the resources sit in a jar and
 * otherwise walks the folder directly. Both paths go through copyTree, which also drives the
 * optional progress callback.
 */
package com.oe.common.util;

import com.oe.common.Const;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File helpers.
 */
public class FileUtil {

    /** Folder (beside a document) that holds archived copies of it. */
    public static final String archiveFolderName = ".archive";
    /** Folder name reserved for hash files; hidden from file listings. */
    public static final String shaFolderName = ".sha";

    /** Copies a resource folder from the class path (directory or jar) into target. */
    public static void copyResourceFolder(ClassLoader cl, String resourceFolder, Path target) throws IOException, URISyntaxException {
        copyResourceFolder(cl, resourceFolder, target, null);
    }

    /**
     * Copies a resource folder from the class path (directory or jar) into target, reporting
     * (files done, total files) after each file when progress isn't null.
     */
    public static void copyResourceFolder(ClassLoader cl, String resourceFolder, Path target, BiConsumer<Long, Long> progress) throws IOException, URISyntaxException {
        // The folder name is given without a leading slash, as ClassLoader resources expect; the
        // jar branch adds one for the zip path.
        URL url = cl.getResource(resourceFolder);
        if (url == null) {
            throw new FileNotFoundException("Resource folder not found: " + resourceFolder);
        }
        URI uri = url.toURI();
        if ("jar".equals(uri.getScheme())) {
            FileSystem fs;
            boolean opened = false;
            try {
                // If the jar file system is already open, it is reused and left open afterwards.
                // Only a file system opened by this call is closed.
                fs = FileSystems.newFileSystem(uri, Collections.emptyMap());
                opened = true;
            } catch (FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(uri);
            }
            try {
                copyTree(fs.getPath("/" + resourceFolder), target, progress);
            } finally {
                if (opened) {
                    fs.close();
                }
            }
        } else {
            // Outside a jar, the URI points at a plain directory.
            copyTree(Paths.get(uri), target, progress);
        }
    }

    private static void copyTree(Path source, Path target, BiConsumer<Long, Long> progress) throws IOException {
        List<Path> entries;
        // The walk is collected into a list first, so the number of files is known before copying
        // starts. Closing the stream releases its directory handles.
        try (Stream<Path> walk = Files.walk(source)) {
            entries = walk.collect(Collectors.toList());
        }
        // Only regular files are counted: with three files in two folders, progress reports (1,3),
        // (2,3), (3,3).
        long total = entries.stream().filter(Files::isRegularFile).count();
        long done = 0;
        for (Path entry : entries) {
            // toString keeps this working across file systems (jar to default).
            Path dest = target.resolve(source.relativize(entry).toString());
            // Files.walk lists a directory before its contents, so directories exist before their
            // files are copied. createDirectories on the parent below also covers a source that is
            // a single file, which is copied to target itself.
            if (Files.isDirectory(entry)) {
                Files.createDirectories(dest);
            } else {
                Files.createDirectories(dest.getParent());
                // Existing files at the destination are overwritten, so copying into a filled
                // folder refreshes it.
                Files.copy(entry, dest, StandardCopyOption.REPLACE_EXISTING);
                done++;
                if (progress != null) {
                    progress.accept(done, total);
                }
            }
        }
    }

    public static void copyResourceToFile(ClassLoader cl, String resource, File target) throws IOException {
        // A missing resource gives a null stream, which is reported as FileNotFoundException;
        // try-with-resources accepts the null.
        try (InputStream in = cl.getResourceAsStream(resource)) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + resource);
            }
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Deletes a directory with all its contents; a missing directory raises NoSuchFileException. */
    public static void removeDirectory(Path dir) throws IOException {
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Files are deleted as they are visited, and each directory only after its
                // contents, because a non-empty directory cannot be deleted.
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path d, IOException exc) throws IOException {
                // An error while listing a directory is rethrown before the directory is deleted,
                // which stops the whole removal.
                if (exc != null) {
                    throw exc;
                }
                Files.delete(d);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void copyDirectory(Path src, Path dst) throws IOException {
        copyTree(src, dst, null);
    }

    /** Writes the SHA-256 of the file (hex) to the file's path plus {@link Const#SHA_SUFFIX}. */
    public static void createHashFile(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder();
        // The whole file is read into memory for hashing. Each byte becomes two lower-case hex
        // digits, 64 characters in all.
        for (byte b : digest.digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        // The hash file sits next to the file, with the suffix appended to the full name, and
        // replaces any earlier hash file.
        Files.write(Paths.get(file.getPath() + Const.SHA_SUFFIX), hex.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copies the file into the archive folder beside it, named with a time stamp. A missing file
     * is skipped.
     */
    public static void copyFileToArchive(File file, String suffix) throws IOException {
        if (!file.exists()) {
            return;
        }
        // getAbsoluteFile lets a bare name such as report.jcat resolve its parent against the
        // working directory instead of getting null.
        Path archive = Paths.get(file.getAbsoluteFile().getParent(), archiveFolderName);
        Files.createDirectories(archive);
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        // The stamp goes between base name and suffix, so report.jcat with suffix .jcat becomes
        // report_ plus the stamp plus .jcat. Two copies made within the same second share a name,
        // and the later one replaces the earlier.
        String name = extractNameWithoutSuffix(file.getName(), suffix) + "_" + stamp + suffix;
        Files.copy(file.toPath(), archive.resolve(name), StandardCopyOption.REPLACE_EXISTING);
    }

    /** @return the suffix of the file name including the dot (".jcat"), or "" if it has none */
    public static String getFileSuffix(String name) {
        String fileName = new File(name).getName();
        int dot = fileName.lastIndexOf('.');
        // The directory part is dropped and only the last dot counts: archive.tar.gz gives .gz,
        // dir.v2/readme gives an empty string, and .archive gives .archive.
        return dot < 0 ? "" : fileName.substring(dot);
    }

    /** @return the file name of name (which may be a path) without the given suffix */
    public static String extractNameWithoutSuffix(String name, String suffix) {
        String fileName = new File(name).getName();
        // A name not ending in suffix comes back unchanged, and an empty suffix leaves every name
        // whole.
        return fileName.endsWith(suffix) ? fileName.substring(0, fileName.length() - suffix.length()) : fileName;
    }

    public static List<File> filterExistingFiles(List<File> files) {
        return files.stream().filter(File::exists).collect(Collectors.toList());
    }

    /** The per-user application data folder. */
    public static Path getAppDataFolder() {
        // The folder sits under the user's home, so each user has their own; it is not created
        // here.
        return Paths.get(System.getProperty("user.home"), ".outcomeengenuity");
    }
}
