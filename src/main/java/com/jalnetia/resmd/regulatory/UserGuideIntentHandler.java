package com.jalnetia.resmd.regulatory;

import java.io.File;

/**
 * Opens a user guide once UserGuideHelper has produced it as a local PDF file.
 */
public interface UserGuideIntentHandler {

    void executeUserGuideIntent(File userGuideFile);
}
