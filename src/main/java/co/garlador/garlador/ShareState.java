package co.garlador.garlador;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * These names are the "state" values ShareSerializer writes and reads through Gson.
 */
@Keep
public enum ShareState {
    /* Each constant is serialized by Gson as its lowercased name, independent of the
       Java name of the constant.
     */
    @SerializedName("sent")
    SENT,
    @SerializedName("clicked")
    CLICKED,
    @SerializedName("opened")
    OPENED,
    @SerializedName("installed")
    INSTALLED
}
