package com.app.ehang.copter.utils.file;

/**
 * A native library in the app's private files folder; load() links it into the process.
 */
public class SoFile extends ConfigFile {

    public SoFile(String name) {
        super(name);
    }

    @Override
    public void load() throws Exception {
        System.load(file.getAbsolutePath());
    }
}
