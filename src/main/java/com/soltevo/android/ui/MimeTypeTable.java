/*
 * Loads a semicolon-separated table of file extensions from the raw mimetypes resource into two
 * lookup maps, one by extension and one by MIME type. It also groups extensions under group names,
 * each with a text conversion method. The constructor resolves '@string/' group names to localized
 * strings, skips rows without a group, and creates a MimeGroup on the first row naming it.
 * getMimeType asks the platform MimeTypeMap first and falls back to the table, or lets the table
 * override on request. The three label fields are static and are overwritten with localized
 * strings each time a table is built.
 */
package com.soltevo.android.ui;

import android.content.Context;
import com.soltevo.android.udmpro.R;
import android.webkit.MimeTypeMap;

import com.soltevo.android.config.ActionTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class MimeTypeTable { //smarter table, extension,type,group,conversion
    public static  String allLabel = "All";
    public static  String allTextLabel = "All Text";
    public static  String plainTextLabel = " Plain Text (txt)";
    /**
     * Keys are extensions exactly as written in the file; a later row for the same extension
     * replaces the earlier entry.
     */
    private Map<String, MimeEntry> extensionMap;
    /**
     * When several extensions share one MIME type, the last row read wins.
     */
    private Map<String, MimeEntry> typeMap;
    public Hashtable<String,MimeGroup> groups;
    public boolean showAllGroups;
    /**
     * Column order of each row; getColumn maps a label to its cell index through this array.
     */
    String[] COLUMNS = new String[] { "EXTENSION", "TYPE", "GROUP", "TEXT_CONVERSION_METHOD", "GROUP_SORT", "EXT_SORT" };
    private String mimeTypesName = "MimeTypes";
    private static MimeTypeTable instance;

    /**
     * The one table of the process, read from res/raw/mimetypes on first use.
     */
    public static synchronized MimeTypeTable getInstance(Context context) {
        if (instance == null) {
            instance = new MimeTypeTable(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * extensionConversions maps extension to conversion method, and hasConversions turns true once
     * any extension has a non-blank method.
     */
    public class MimeGroup {
        public String name;
        public boolean hasConversions;
        public int sortOrder;
        public Hashtable<String, String> extensionConversions = new Hashtable<String, String>();
        public MimeGroup(String name, int sortOrder) {
            this.name = name;
            this.sortOrder = sortOrder;
        }

    }
    /**
     * One table row; group and conversionMethod hold the resolved group name and the raw method
     * text.
     */
    public class MimeEntry {
        public String extension;
        public String mimeType;
        private String group;
        private String conversionMethod;
        public int groupSort;
        public int extSort;
        public MimeEntry(String extension, String mimeType, String group, String conversionMethod, int groupSort, int extSort) {
            this.extension = extension;
            this.mimeType = mimeType;
            this.group = group;
            this.conversionMethod = conversionMethod;
            this.groupSort = groupSort;
            this.extSort = extSort;
        }
    }

    public MimeTypeTable(Context context) {
        allLabel = context.getResources().getString(R.string.all);
        allTextLabel = context.getResources().getString(R.string.allText);
        plainTextLabel = context.getResources().getString(R.string.plainTextTxt);

        extensionMap = new HashMap<String, MimeEntry>();
        typeMap = new HashMap<String, MimeEntry>();
        // Each returned line is one row with its cells in COLUMNS order.
        ArrayList<String> lines = FileUtils.readLines(context, "defs/mimetypes.csv", ActionTypes.StorageLocation.RESOURCES,R.raw.mimetypes,1);
        MimeGroup group;

        groups = new Hashtable<String, MimeGroup>();

        MimeGroup allTextGroup = new MimeGroup(allTextLabel,0); //All text group
        allTextGroup.hasConversions = true;
        if(showAllGroups) groups.put(allTextLabel,allTextGroup);


        String line;
        String extension;
        String mimeType;
        String groupName;
        int groupSort;
        int extSort;
        String conversionMethod;
        for (int i = 0; i < lines.size(); i++) {
            line = lines.get(i);
            extension = getColumn(line,"EXTENSION");
            mimeType = getColumn(line,"TYPE");
            groupName = getColumn(line,"GROUP");
            // groupNameResId gives 0 for an unknown key, and getString(0) throws
            // Resources.NotFoundException, which ends construction.
            if(groupName.startsWith("@string")) {
                groupName = context.getResources().getString(groupNameResId(context,groupName));
            }

            groupSort = getIntColumn(line,"GROUP_SORT");
            extSort = getIntColumn(line,"EXT_SORT");
            conversionMethod = getColumn(line,"TEXT_CONVERSION_METHOD");
            // Rows without a group are put in neither map.
            if(groupName == null || groupName.equals("")) {
                continue;
            }

            MimeEntry me = new MimeEntry(extension,mimeType,groupName,conversionMethod,groupSort,extSort);
            if(!groups.containsKey(groupName)) {
                // The group's sortOrder comes from the GROUP_SORT of the first row that names it.
                group = new MimeGroup(groupName,groupSort);
                groups.put(groupName,group);
            }
            group = groups.get(groupName);
            // Within a group the first row for an extension keeps its conversion method, while
            // extensionMap below keeps the last row.
            if(!group.extensionConversions.containsKey(extension)) {
                group.extensionConversions.put(extension,conversionMethod);
                if(conversionMethod != null && !conversionMethod.trim().equals("")) {
                    group.hasConversions = true;
                }
                if(showAllGroups) {
                    if(group.hasConversions) {
                        allTextGroup.extensionConversions.putAll(group.extensionConversions);
                    }
                }
            }

            extensionMap.put(extension, me);
            typeMap.put(mimeType, me);

        }
    }

    private int groupNameResId(Context context,String groupName) {
        if(groupName.startsWith("@string/")) {
            // The key is the text after the first slash, e.g. "@string/audio_filter" gives
            // "audio_filter".
            String key = groupName.split("/")[1];
            if(key.equals("audio_filter")) return R.string.audio_filter;
            else if(key.equals("video_filter")) return R.string.video_filter;
            else if(key.equals("pictures_filter")) return R.string.pictures_filter;
            else if(key.equals("archive_filter")) return R.string.archive_filter;
            else if(key.equals("executable_filter")) return R.string.executable_filter;
            else if(key.equals("documents_filter")) return R.string.documents_filter;
            else if(key.equals("scripts_filter")) return R.string.scripts_filter;
            else if(key.equals("torrents_filter")) return R.string.torrents_filter;
            else if(key.equals("others_filter")) return R.string.others_filter;
        }
        return 0;
    }

    /**
     * Splits on ';', skips cells that are exactly "null" in quotes and returns the cell at the
     * label's index with quotes removed; a null line, a missing cell or a "null" cell gives "".
     */
    private String getColumn(String line, String label) {
        if(line != null) {
            String[] items = line.split(";");
            for(int i = 0; i < items.length; i++) {
                if(items[i].equals("\"null\"")) continue;
                if(COLUMNS[i].equals(label)) {
                    return items[i].replace("\"","");
                }
            }
            return "";
        }
        return "";
    }

    /**
     * Returns -1 for a missing or non-numeric cell, e.g. "" gives -1.
     */
    private int getIntColumn(String line, String label) {
        String result = getColumn(line,label);
        int rval = -1;
        try {
            rval = Integer.parseInt(result);
        } catch(Exception e){}
        return rval;
    }

    public String getMimeType(String extension, boolean getFromTable) {
        String mimeType;
        // Try to map by extension.
        String normalizedExtension = extension.toLowerCase();
        if (normalizedExtension.startsWith("."))
            normalizedExtension = normalizedExtension.substring(1);
        if (normalizedExtension.length() > 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(normalizedExtension);
            if((mimeType == null) || (getFromTable))
            {
                String tableMimeType = getMimeTypeFromTable(normalizedExtension);
                // The table gives "*/*" for an extension it lacks, which does not replace a
                // platform type.
                if(tableMimeType != null && (mimeType == null || !tableMimeType.equals("*/*"))) mimeType = tableMimeType;
            }
        } else {
          mimeType = "*/*";
        }
        return mimeType;
    }

    public String getMimeTypeFromTable(String extension) {
        String mimeType = null;
        String normalizedExtension = extension.toLowerCase();
        if (normalizedExtension.startsWith("."))
            normalizedExtension = normalizedExtension.substring(1);
            if (normalizedExtension.length() > 0) {
                String extLower = normalizedExtension.toLowerCase();
                MimeEntry entry = extensionMap.get(extLower);
                if(entry==null)
                    mimeType = "*/*";
                else mimeType = entry.mimeType;
                if(mimeType == null) mimeType = "*/*";
            }
        else {
            mimeType = "*/*";
        }

        return mimeType;
    }

    /**
     * Looks the extension up exactly as given, with no lower-casing or dot removal; an unknown
     * extension gives null, and a row with an empty method gives "".
     */
    public String getConversionMethod(String extension) {
        String conversionMethod = null;
        MimeEntry entry = extensionMap.get(extension);
        if(entry != null) {
           conversionMethod = entry.conversionMethod;
        }
        return conversionMethod;
    }

    public MimeEntry getEntry(String extension) {
        return extensionMap.get(extension);
    }

    public MimeEntry getEntryByType(String type) {
        return typeMap.get(type);
    }
}
