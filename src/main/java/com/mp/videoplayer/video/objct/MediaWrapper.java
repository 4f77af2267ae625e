/*
 * Describes one media file by path, display name, modification time and size, read from the file
 * system when built from a path. It can travel through Java serialization, where the transient uri
 * is rebuilt from path in readObject, or through a Parcel, where writeToParcel and the Parcel
 * constructor must use the same field order: name, path, uri string, lastModified, length.
 */
package com.mp.videoplayer.video.objct;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Objects;

public class MediaWrapper implements Serializable, Parcelable {

  public transient Uri uri;

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    if (path != null) {
      uri = Uri.fromFile(new File(path));
    }
  }

  public String path;
  public String name;
  public long lastModified = 0;
  public long length = 0;

  public MediaWrapper(String path) {
    // A null path throws NullPointerException here; a path to a missing file is accepted, and File
    // then reports 0 for both lastModified and length.
    Objects.requireNonNull(path, "uri was null");
    File file = new File(path);
    uri = Uri.fromFile(file);
    name = file.getName();
    this.path = path;
    lastModified = file.lastModified();
    length = file.length();
  }

  public Long getLastModified() {
    return lastModified;
  }

  public Long getLength() {
    return length;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(path);
    dest.writeString(uri.toString());
    dest.writeLong(lastModified);
    dest.writeLong(length);
  }
  public static final Creator CREATOR = new Creator() {
    @Override
    public Object createFromParcel(Parcel in) {
      return (new MediaWrapper(in));
    }

    @Override
    public Object[] newArray(int size) {
      return (new MediaWrapper[size]);
    }
  };
  public MediaWrapper(Parcel in) {
    name = in.readString();
    path = in.readString();
    uri = Uri.parse(in.readString());
    lastModified = in.readLong();
    length = in.readLong();
  }
}
