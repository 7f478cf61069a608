/*
 * Locates the folders where assessment files live and performs file operations on them. The home
 * folder comes from a saved property or else from a documents subfolder. The demo folder always
 * comes from a documents subfolder. getHomePath resolves and creates both on first use. Renames
 * and deletes carry along each file's SHA sidecar file, and the listing methods filter folder
 * contents down to folders and assessment or template files. Path logic is static, while listing
 * and folder creation go through the shared instance from inst().
 */
package com.oe.jca.ui.refined.filemanager;

import com.apple.eio.FileManager;
import com.oe.common.Const;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.FileUtil;
import com.oe.common.util.Message;
import com.oe.common.util.OsUtil;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBManager {
    private static final Logger log = LoggerFactory.getLogger(DBManager.class);
    private static String defaultDBPath = "outcomeengenuity/jcat";
    private static String defaultDemoDBPath = "outcomeengenuity/.jcat_demo";
    private static String templatesFolder = "templates";
    /**
     * These child names are left out of listings; they are matched exactly, not by prefix.
     */
    private static List<String> skipFolders = Arrays.asList(FileUtil.archiveFolderName, "archives", "references", templatesFolder, FileUtil.shaFolderName);
    private static Path homePath;
    private static Path demoPath;
    private static DBManager dbManager = new DBManager();

    public static DBManager inst() {
        return dbManager;
    }

    public static Path getHomePath() {
        return getHomePath(false);
    }

    public static Path getHomePath(boolean demo_mode) {
        checkHomePaths();
        return demo_mode ? demoPath : homePath;
    }

    private static void checkHomePaths() {
        // Each path is resolved only once and later calls reuse it, so a changed property takes
        // effect only through setHomePath or a restart.
        if(homePath == null) {
            String config = ServiceUtil.get(IPropertyService.class).getOrDefault("dbmanager.home.path", "");
            if(!config.isEmpty()) {
                homePath = Paths.get(config);
            }
            else {
                homePath = getMyDocumentsSubFolder(defaultDBPath);
            }
            if(!homePath.toFile().exists())
                homePath.toFile().mkdirs();
        }
        if(demoPath == null) {
            demoPath = getMyDocumentsSubFolder(defaultDemoDBPath);
            if(!demoPath.toFile().exists())
                demoPath.toFile().mkdirs();
        }
    }

    public static Path getMyDocumentsSubFolder(String path) {
        Path res;
        try {
            // -32763 is the user domain for the macOS folder lookup
            res = OsUtil.isMac() ?
                    Paths.get(FileManager.findFolder((short) -32763, FileManager.OSTypeToInt("docs")), path)
                    :
                    Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getAbsoluteFile().toPath().toString(), path);
        }
        catch (FileNotFoundException e) {
            // If the macOS lookup fails, the default directory of the platform file system view is
            // used instead.
            res = Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getAbsoluteFile().toPath().toString(), path);
        }
        return res;
    }

    public static Path getTemplatesFolder() {
        return Paths.get(getHomePath().toString(), templatesFolder);
    }

    public static void setHomePath(String newPath) {
        homePath = Paths.get(newPath);
        IPropertyService service = ServiceUtil.get(IPropertyService.class);
        // Saving the property lets checkHomePaths pick up this folder on the next start.
        service.put("dbmanager.home.path", newPath);
        service.save();
    }

    public static String getFileNameOnly(File file) {
        if(file.isDirectory())
            return file.getName();
        // Strips either extension. For example, "plan.jcat" and "plan.jcatx" both give "plan",
        // because the first call leaves a ".jcatx" name unchanged.
        return StringUtils.removeEnd(StringUtils.removeEnd(file.getName(), ".jcat"), ".jcatx");
    }

    public static Path renameFileOrFolder(File selectedFile, String newName) throws IOException {
        Path res;
        if(selectedFile.isDirectory()) {
            res = Files.move(selectedFile.toPath(), Paths.get(selectedFile.getParent(), newName));
        }
        else {
            // A renamed file always gets the ".jcat" extension, whatever extension it had before.
            res = Files.move(selectedFile.toPath(), Paths.get(selectedFile.getParent(), newName + ".jcat"));
            if(getSHAPath(selectedFile).toFile().exists())
                Files.move(getSHAPath(selectedFile), getSHAPath(res.toFile()), StandardCopyOption.REPLACE_EXISTING);
        }
        return res;
    }

    public static void deleteFileOrFolder(File selectedFile) throws IOException {
        if(selectedFile.isDirectory())
            FileUtil.removeDirectory(selectedFile.toPath());
        else {
            Files.delete(selectedFile.toPath());
            if(getSHAPath(selectedFile).toFile().exists())
                getSHAPath(selectedFile).toFile().delete();
        }
    }

    public static Path getSHAPath(File file) {
        return new File(file.getPath() + Const.SHA_SUFFIX).toPath();
    }

    public List<Path> loadLocalFiles(Path root) {
        // A null root falls back to the home folder as last resolved or set.
        if(root == null)
            root = homePath;
        // Files.list gives direct children only, and closing the stream in the try block releases
        // the directory handle.
        try(Stream<Path> pathStream = Files.list(root)) {
            return
                    pathStream
                            .filter(path -> !skipFolders.contains(path.getFileName().toString()))
                            .filter(path -> !path.getFileName().toString().endsWith("-attach"))
                            .filter(path -> path.toFile().isDirectory() || path.getFileName().toString().endsWith(".jcat"))
                            .collect(Collectors.toList());
        }
        catch (IOException e) {
            log.error("Error reading files list from DBManager", e);
            // On a read error the failure is logged and an empty list is returned rather than
            // thrown.
            return Collections.emptyList();
        }
    }

    public Path createFolder(Path parent, String name) {
        try {
            // createDirectories also builds any missing parents and succeeds if the folder already
            // exists.
            return Files.createDirectories(Paths.get(parent.toString(), name));
        }
        catch (IOException e) {
            Message.exception(JcaRes.get("filemanager.create.folder.error"), e);
            // On failure the user is shown a message and null is returned, so callers must check
            // for null.
            return null;
        }
    }



    public List<Path> loadTemplates() {
        try {
            // The templates folder is created on demand, so listing it does not fail on first use.
            if(!getTemplatesFolder().toFile().exists())
                Files.createDirectories(getTemplatesFolder());
            try(Stream<Path> pathStream = Files.list(getTemplatesFolder())) {
                return
                        pathStream
                                .filter(path -> path.getFileName().toString().endsWith(".jcatx"))
                                .collect(Collectors.toList());
            }
        }
        catch (IOException e) {
            log.error("Error reading files list from DBManager", e);
            return Collections.emptyList();
        }
    }

}
