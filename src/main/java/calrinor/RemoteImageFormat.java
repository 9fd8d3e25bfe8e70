package calrinor;

/**
 * The possible formats for the server to use when sending remote images.
 */
public enum RemoteImageFormat {

    /**
     * JPEG tiles.
     */
    Tiles( 0 ),

    /**
     * JPEG full images.
     */
    Jpeg( 1 ),

    /**
     * PNG full images.
     */
    Png( 2 ),

    /**
     * Base64 JPEG full images.  This is used to encode the JPEG data in a Base64 string
     * instead of a byte array.
     */
    Base64Jpeg( 4 );

    /**
     * Create a new RemoteImageFormat enum member with the correct value
     * @param value the integer value for the enum member
     */
    RemoteImageFormat( final int value )
    {
        // The values are not sequential: 3 is skipped and Base64Jpeg is 4, while its ordinal() is
        // 3. Send value() to the server, never ordinal().
        this.value = value;
    }

    /**
     * Return the integer value for the enum member
     * @return the integer value for the enum member
     */
    public final int value()
    {
        return this.value;
    }

    private final int value;
}
