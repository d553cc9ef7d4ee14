package net.gotev.uploadservice.ftp;

import android.os.Parcel;
import android.os.Parcelable;

public class FTPUploadTaskParameters implements Parcelable {
    public int a;
    public String b;
    public String c;
    /**
     * Defaults: d is 15000, e is 30000, and j is "TLS".
     */
    public int d = 15 * 1000;
    public int e = 30 * 1000;
    public boolean f;
    public boolean h;
    public boolean i;
    public String g;
    public String j = "TLS";

    public FTPUploadTaskParameters() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, which differs from
     * declaration order because g comes before h. Both methods must change together.
     */
    private FTPUploadTaskParameters(Parcel source) {
        a = source.readInt();
        b = source.readString();
        c = source.readString();
        d = source.readInt();
        e = source.readInt();
        // Booleans travel as one byte, and only 1 reads back as true.
        f = source.readByte() == (byte) 1;
        g = source.readString();
        h = source.readByte() == (byte) 1;
        i = source.readByte() == (byte) 1;
        j = source.readString();
    }

    public static final Creator<FTPUploadTaskParameters> CREATOR = new Creator<FTPUploadTaskParameters>() {
        public FTPUploadTaskParameters a(Parcel source) {
            return new FTPUploadTaskParameters(source);
        }

        public FTPUploadTaskParameters[] a(int size) {
            return new FTPUploadTaskParameters[size];
        }

        public FTPUploadTaskParameters createFromParcel(Parcel source) {
            return a(source);
        }

        public FTPUploadTaskParameters[] newArray(int size) {
            return a(size);
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(a);
        dest.writeString(b);
        dest.writeString(c);
        dest.writeInt(d);
        dest.writeInt(e);
        dest.writeByte((byte) (f ? 1 : 0));
        dest.writeString(g);
        dest.writeByte((byte) (h ? 1 : 0));
        dest.writeByte((byte) (i ? 1 : 0));
        dest.writeString(j);
    }
}
