/*
 * Holds one received photo or timed snap and tracks its server status, whether it can be viewed,
 * and its countdown. Each change is reported as a property change event through the cache's
 * propertySupport. update reads a protocol message and builds the download url with an encoded
 * magicInfo parameter. For snaps, it then asks the server once, with checkOnly, whether the image
 * can still be shown. The snap length comes from the type, for example Snap10 means ten seconds.
 * startShowSnap, getSnapMillisLeft and stopShowSnap run that countdown from the first start, and
 * the object can also open a popup frame or save photo bytes to a file.
 */
package base.snaps;

import base.GroupChat;
import base.KImage;
import base.module.Protocol;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import unnamed.ClipboardActions;
import unnamed.CustomBaseCodec;
import unnamed.EncryptedImageLoader;
import unnamed.EventSink;
import unnamed.SnapFrame;
import unnamed.GuiUtils;
import unnamed.TextUtils;

public class SnapInfo {
    private final long fotoId;
    private final String type;
    private final String sender;
    private final String params;
    /**
     * Null until setStatus or update first assigns it.
     */
    private SnapStatus status;
    /**
     * Null until update sees a non-blank DOWNLOAD_URL; appendImage and checkImageOnServer both
     * test for that.
     */
    private String url;
    private SnapCache cache;
    private SnapFrame popup;
    /**
     * Volatile because the fetch callbacks in checkImageOnServer write it, as do direct callers of
     * setCanView.
     */
    private volatile boolean canView;
    /**
     * Set before the request is sent, so each instance queries the server at most once.
     */
    private boolean checkRequested;
    /**
     * Zero means the countdown has not begun; startShowSnap sets it once from the wall clock.
     */
    private long showStartMillis;

    public SnapInfo(long fotoId, String type, String sender, String params, SnapCache cache) {
        this.fotoId = fotoId;
        // Only a type starting with exactly Snap, case-sensitive, is rewritten. Pipe-separated
        // params are scanned from index 3 and the first extratime= entry wins, e.g.
        // a|b|c|extratime=10 turns the type into Snap10.
        if (type.startsWith("Snap")) {
            String[] arr = params.split("\\|");
            for (int i = 3; i < arr.length; i++) {
                String item = arr[i];
                if (item.startsWith("extratime=")) {
                    type = "Snap" + item.substring("extratime=".length());
                    break;
                }
            }
        }
        this.type = type;
        this.sender = sender;
        this.params = params;
        this.cache = cache;
        // Photos start viewable; snaps stay hidden until the server check reports OK.
        this.canView = isFoto();
    }

    public SnapStatus getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public long getFotoId() {
        return fotoId;
    }

    public String getSender() {
        return sender;
    }

    public String getParams() {
        return params;
    }

    /**
     * Replaces the status and fires SNAP_STATUS with the old and new values; the old value is null
     * on the first call.
     */
    public void setStatus(SnapStatus status) {
        try {
            SnapStatus oldStatus = this.status;
            this.status = status;
            cache.propertySupport.firePropertyChange(new PropertyChangeEvent(this, "SNAP_STATUS", oldStatus, status));
        } catch (SnapInfoException e) {
        }
    }

    public void update(Protocol prot) {
        Protocol downloadInfo = prot.get_2("SNAP_DOWNLOAD_INFORMATION");
        try {
            String url2 = downloadInfo.getString("DOWNLOAD_URL");
            // A blank or missing URL leaves url unchanged and marks the item as not viewable.
            if (!TextUtils.isBlank(url2)) {
                // The magic info arrives as a Vector of Byte objects. It is copied into a byte
                // array, encoded with the URL-safe codec, then URL-encoded as UTF-8 so it can go
                // into the query string.
                Vector info = downloadInfo.getArray("SNAP_MAGIC_INFO_BYTE");
                byte[] info2 = new byte[info.size()];
                for (int i = 0; i < info.size(); i++) {
                    info2[i] = ((Byte) info.get(i)).byteValue();
                }
                url = url2 + "?magicInfo=" + URLEncoder.encode(CustomBaseCodec.URL_SAFE.encodeBytes(info2), "UTF-8");
                // Must come after url is set, since the check builds its request from it.
                checkImageOnServer();
            } else {
                setCanView(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on every call, even after a failure above was printed.
        setStatus(prot.getConstAsEnum("SNAP_STATUS", SnapStatus.class));
    }

    /**
     * Does nothing for photos, before url is known, or after a first request. checkOnly=true is
     * joined with & because url already carries the magicInfo query.
     */
    private final void checkImageOnServer() {
        if (isSnap() && !checkRequested && url != null) {
            checkRequested = true;
            EncryptedImageLoader.fetchData(url + "&checkOnly=true", new EventSink() {
                // Any integer callback is taken as a refusal and hides the snap.
                @Override
                public void putInt(String key, int value) {
                    try {
                        SnapInfo.this.setCanView(false);
                    } catch (SnapInfoException e) {
                    }
                }

                // A byte reply beginning with OK makes the snap viewable; any other reply leaves
                // canView as it was.
                @Override
                public void putBytes(String type, byte[] data, String contentDisp) {
                    if (new String(data).startsWith("OK")) {
                        SnapInfo.this.setCanView(true);
                    }
                }
            }, cache.getServer());
        }
    }

    /**
     * Appends an image token for the renderer: a placeholder path while url is null, otherwise the
     * url plus renderKey with loading and error images.
     */
    public void appendImage(StringBuilder sb, String renderKey) {
        String finalUrl = url;
        if (finalUrl == null) {
            sb.append("°>gui/attachment_photo...").append(renderKey).append(".png<°");
            return;
        }
        // Picks the separator from the url, e.g. u?magicInfo=A gets &... while a url without ?
        // gets ?...
        sb.append("°>").append(finalUrl).append(finalUrl.contains("?") ? "&" : "?").append("...").append(renderKey);
        sb.append(".loadingImage_gui/attachment_photo\\.png.errorImage_gui/attachment_photo_rejected\\.png.jpg<°");
    }

    /**
     * Case-insensitive, so snap5 and SNAP5 both count, unlike the constructor's check.
     */
    public boolean isSnap() {
        try {
            return type.toLowerCase().startsWith("snap");
        } catch (SnapInfoException e) {
            return false;
        }
    }

    /**
     * True only for the type Foto, in any letter case.
     */
    public boolean isFoto() {
        try {
            return type.equalsIgnoreCase("Foto");
        } catch (SnapInfoException e) {
            return false;
        }
    }

    public GroupChat getServer() {
        try {
            return cache.getServer();
        } catch (SnapInfoException e) {
            return null;
        }
    }

    /**
     * Synchronized with popupClosed so the reference is not swapped while being cleared. The first
     * call builds a SnapFrame; later calls reshow and focus the existing one.
     */
    public synchronized void showPopup() {
        if (popup == null) {
            popup = new SnapFrame(this, getServer());
        } else {
            popup.setVisible(true);
            GuiUtils.focusFrame(popup);
        }
    }

    /**
     * Dropping the reference makes the next showPopup build a new frame.
     */
    public synchronized void popupClosed() {
        try {
            popup = null;
        } catch (SnapInfoException e) {
        }
    }

    /**
     * Saves only photos whose image the server holds with more than 500 bytes of data. Otherwise
     * nothing happens and focus is not returned.
     */
    public void saveToFile(Frame frame) {
        if (isFoto()) {
            GroupChat server = cache.getServer();
            KImage image = server.getImage(url);
            if (image != null) {
                // getImage is called before getData is read.
                image.getImage();
                byte[] data = image.getData();
                if (data != null && data.length > 500) {
                    String fileName = GuiUtils.toValidFileName("Bild von " + sender + " - " + fotoId + ".jpg", false, 100);
                    // Standalone mode asks with a Swing save dialog and writes the bytes itself;
                    // otherwise ClipboardActions.saveFile handles the save.
                    if (GroupChat.STANDALONE) {
                        JFileChooser chooser = new JFileChooser();
                        chooser.setSelectedFile(new File(fileName));
                        chooser.setFileFilter(new FileFilter() {
                            @Override
                            public String getDescription() {
                                return "(*.jpg)";
                            }

                            @Override
                            public boolean accept(File file) {
                                try {
                                    return file.getName().toLowerCase().endsWith(".jpg");
                                } catch (SnapInfoException e) {
                                    return false;
                                }
                            }
                        });
                        // A cancelled dialog writes nothing. The stream is closed in finally even
                        // if the write fails, and errors are only printed.
                        if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                            File selectedFile = chooser.getSelectedFile();
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(selectedFile);
                                out.write(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else {
                        ClipboardActions.saveFile(null, new String[]{"jpg"}, fileName, new ByteArrayInputStream(data));
                    }
                    // Runs after either save path, including a cancelled dialog.
                    server.returnFocusIntern();
                }
            }
        }
    }

    /**
     * Reads seconds from the characters after the first four, e.g. Snap10 gives 10000. A plain
     * Snap leaves an empty string, so the parse fails, the error is printed and 0 is returned, as
     * for photos.
     */
    public long getSnapMillis() {
        try {
            if (!isSnap()) {
                return 0L;
            }
            return 1000L * Integer.parseInt(type.substring("snap".length()));
        } catch (Exception ex) {
            new Exception("Failed to parse time from: " + type, ex).printStackTrace();
            return 0L;
        }
    }

    /**
     * Fires SNAP_CAN_VIEW only on a real change, so the negated new value is the correct old one.
     */
    public void setCanView(boolean canView) {
        if (this.canView != canView) {
            this.canView = canView;
            cache.propertySupport.firePropertyChange(new PropertyChangeEvent(this, "SNAP_CAN_VIEW", Boolean.valueOf(!canView), Boolean.valueOf(canView)));
        }
    }

    public boolean isCanView() {
        return canView;
    }

    /**
     * Only the first call records the start and fires SNAP_RUNNING false to true; later calls
     * leave the countdown alone.
     */
    public void startShowSnap() {
        if (!isSnapShowStarted()) {
            showStartMillis = System.currentTimeMillis();
            cache.propertySupport.firePropertyChange(new PropertyChangeEvent(this, "SNAP_RUNNING", Boolean.valueOf(false), Boolean.valueOf(true)));
        }
    }

    /**
     * Fires SNAP_RUNNING true to false only once no time is left; called earlier it does nothing.
     * An unstarted item with zero duration also counts as finished.
     */
    public void stopShowSnap() {
        if (getSnapMillisLeft() == 0) {
            cache.propertySupport.firePropertyChange(new PropertyChangeEvent(this, "SNAP_RUNNING", Boolean.valueOf(true), Boolean.valueOf(false)));
        }
    }

    public boolean isSnapShowStarted() {
        return showStartMillis > 0;
    }

    /**
     * Also true for photos and unparsable types, whose duration is 0.
     */
    public boolean isSnapShowOver() {
        try {
            return getSnapMillisLeft() == 0;
        } catch (SnapInfoException e) {
            return false;
        }
    }

    /**
     * Before the start, returns the full duration; after it, the remaining time clamped at 0. E.g.
     * a 10000 ms snap started 4000 ms ago has 6000 left, and has 0 left 12000 ms after the start.
     */
    public long getSnapMillisLeft() {
        try {
            long now = System.currentTimeMillis();
            if (isSnapShowStarted()) {
                long res = (showStartMillis + getSnapMillis()) - now;
                if (res < 0) {
                    res = 0;
                }
                return res;
            }
            return getSnapMillis();
        } catch (SnapInfoException e) {
            return 0L;
        }
    }
}
