/*
 * Carries FTP upload settings (port, credentials, timeouts, compression, SSL options and
 * permissions for created directories) and flattens them into an Android Parcel and back. Booleans
 * travel as one byte each, and the write and read orders mirror each other.
 */
package net.gotev.uploadservice.ftp;

import android.os.Parcel;
import android.os.Parcelable;

public class FTPUploadTaskParameters implements Parcelable {
    public int port;
    public String username;
    public String password;
    /**
     * Defaults: connectTimeout is 15000, socketTimeout is 30000, and secureSocketProtocol is
     * "TLS".
     */
    public int connectTimeout = 15 * 1000;
    public int socketTimeout = 30 * 1000;
    public boolean compressedFileTransfer;
    public boolean useSSL;
    public boolean implicitSecurity;
    public String createdDirectoriesPermissions;
    public String secureSocketProtocol = "TLS";

    public FTPUploadTaskParameters() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, which differs from
     * declaration order because createdDirectoriesPermissions comes before useSSL. Both methods
     * must change together.
     */
    private FTPUploadTaskParameters(Parcel source) {
        port = source.readInt();
        username = source.readString();
        password = source.readString();
        connectTimeout = source.readInt();
        socketTimeout = source.readInt();
        // Only byte 1 reads as true; writeToParcel writes 1 or 0 for each boolean.
        compressedFileTransfer = source.readByte() == (byte) 1;
        createdDirectoriesPermissions = source.readString();
        useSSL = source.readByte() == (byte) 1;
        implicitSecurity = source.readByte() == (byte) 1;
        secureSocketProtocol = source.readString();
    }

    /**
     * Android's unmarshalling finds this static field by the name CREATOR; createFromParcel and
     * newArray just forward to fromParcel and arrayOf.
     */
    public static final Creator<FTPUploadTaskParameters> CREATOR = new Creator<FTPUploadTaskParameters>() {
        public FTPUploadTaskParameters fromParcel(Parcel source) {
            return new FTPUploadTaskParameters(source);
        }

        public FTPUploadTaskParameters[] arrayOf(int size) {
            return new FTPUploadTaskParameters[size];
        }

        public FTPUploadTaskParameters createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        public FTPUploadTaskParameters[] newArray(int size) {
            return arrayOf(size);
        }
    };

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Null strings are allowed here since writeString records null and readString returns it, so
     * an unset username or permissions value survives the round trip.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(port);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeInt(connectTimeout);
        dest.writeInt(socketTimeout);
        dest.writeByte((byte) (compressedFileTransfer ? 1 : 0));
        dest.writeString(createdDirectoriesPermissions);
        dest.writeByte((byte) (useSSL ? 1 : 0));
        dest.writeByte((byte) (implicitSecurity ? 1 : 0));
        dest.writeString(secureSocketProtocol);
    }
}
