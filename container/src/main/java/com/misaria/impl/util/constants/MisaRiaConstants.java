package com.misaria.impl.util.constants;

import java.io.File;

/**
 * Constants shared by the singleton loaders.
 */
public class MisaRiaConstants {

    // separator used to build the "<working dir>/lib" path
    public static final String SYSTEM_FILE_SEP = File.separator;
}
