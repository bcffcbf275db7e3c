/*
 * Holds a device's id, MAC and name so it can travel in an Intent as a Parcelable. writeToParcel
 * and the private Parcel constructor must keep the same field order (id, mac, name); processing is
 * not written, so a copy rebuilt from a parcel always starts with it false.
 */
package br.com.nordenia.wifinacidade.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device of the user; the processing flag only marks a pending request and is not parcelled.
 */
public class Device implements Parcelable {

    private long id;
    private String mac;
    private String name;
    /**
     * transient also leaves the flag out of Java serialization.
     */
    private transient boolean processing;

    public Device() {
    }

    private Device(Parcel in) {
        // Reads in exactly the order writeToParcel writes; swapping two reads would put the MAC
        // into the name.
        id = in.readLong();
        mac = in.readString();
        name = in.readString();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(mac);
        dest.writeString(name);
    }

    /**
     * The static field the Parcelable mechanism looks up to rebuild Devices, for example in
     * getParcelableExtra.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
