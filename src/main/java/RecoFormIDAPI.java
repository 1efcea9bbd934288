/*
 * Maps the functions of the recofid native library onto Java methods through JNA and loads the
 * library once into INSTANCE when the interface is first initialised. FORMID_Init returns the
 * session handle that every other function takes first. The constants choose which value
 * FORMID_GetResult writes into its buffer.
 */
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;

public interface RecoFormIDAPI extends Library {


    RecoFormIDAPI INSTANCE = RecoFormIDAPI.loadInstance();

    // Declare Description constant like C
    public static final int FORMID_RESULT_TEMPLATE           = 0;
    public static final int FORMID_RESULT_SIMILARITY         = 1;
    public static final int FORMID_RESULT_ORIENTATION        = 2;
    public static final int FORMID_RESULT_XOFFSET            = 3;
    public static final int FORMID_RESULT_YOFFSET            = 4;
    public static final int FORMID_RESULT_XSTRETCH           = 5;
    public static final int FORMID_RESULT_YSTRETCH           = 6;
    public static final int FORMID_RESULT_SKEW               = 7;
    public static final int FORMID_RESULT_BORDER_LEFT        = 8;
    public static final int FORMID_RESULT_BORDER_TOP         = 9;
    public static final int FORMID_RESULT_BORDER_RIGHT       = 10;
    public static final int FORMID_RESULT_BORDER_BOTTOM      = 11;
    public static final int FORMID_RESULT_XRESPERCENTAGE     = 12;
    public static final int FORMID_RESULT_YRESPERCENTAGE     = 13;

    /**
     * Resolves the interface by its name in the default package and asks JNA for the library
     * "recofid". JNA maps that to the platform file name, e.g. recofid.dll on Windows, and
     * searches jna.library.path among other places.
     */
    public static RecoFormIDAPI loadInstance() {
        Class c;
        try {
            c = Class.forName("RecoFormIDAPI");
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return (RecoFormIDAPI) Native.loadLibrary("recofid", c);
    }

    // mapping des routines recofid.h
    int FORMID_Init( String user, String password);

    void FORMID_Done( int Session);

    int FORMID_Load( int Session, String BufferFileName);

    int FORMID_Save( int Session, String BufferFileName);

    int FORMID_Clear( int Session);

    int FORMID_AddFile( int Session, String FileName, int DocType, String Description, int CompressionType);

    int FORMID_AddImage( int Session, int Image, String Description, int CompressionType);

    int FORMID_Delete( int Session, int TemplateIndex);

    int FORMID_Count( int Session);

    /**
     * DescSize gives the capacity of Description in bytes; the demo passes the full size of its
     * 512-byte buffer.
     */
    int FORMID_GetTemplateInfo( int Session, int TemplateIndex, Memory Description, int DescSize);

    int FORMID_ProcessFile( int Session, String FileName, int DocType, boolean SearchOrientation, boolean SearchOffset, boolean SearchStretch);

    int FORMID_ProcessImage( int Session, int Image, boolean SearchOrientation, boolean SearchOffset, boolean SearchStretch);

    /**
     * Result is one of the FORMID_RESULT_ codes, and the demo reads the value back as an int from
     * offset 0 of Value.
     */
    int FORMID_GetResult( int Session, int Result, Memory Value);
}
