package com.galdafen.aspectrace.html;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Web resource (a style sheet, a picture) copied into the report as it is.
 * The source is a class-path resource or, when no such resource exists, a file.
 */
public class StaticResource extends ReportPage {

    private String inPath;

    /**
     * @param inPath Absolute class-path resource name or file path of the source
     * @param outPath Path of the copy, relative to the generation directory
     */
    public StaticResource(String inPath, String outPath){
        super(outPath);
        this.inPath = inPath;
    }

    @Override
    public void generate() throws IOException {
        File f = new File(getGenerator().getGenerationDir(), getPath());
        File fDir = f.getParentFile();
        // Missing parent directories are created first; otherwise Files.copy would fail.
        if(fDir != null && !fDir.isDirectory())
            fDir.mkdirs();
        // A class-path resource wins over a file of the same name. Only when none is found is
        // inPath opened as a file, which throws if it is missing.
        InputStream in = StaticResource.class.getResourceAsStream(inPath);
        if(in == null) in = new FileInputStream(inPath);
        try {
            // REPLACE_EXISTING lets the report be generated again over an earlier copy.
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
    }
}
