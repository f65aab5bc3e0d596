package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class ProfileManager {

    public static final ArrayList profileNames = new ArrayList<>();

    public static String joinProfileNames(ArrayList nameList) {
        StringBuilder joined = new StringBuilder();
        if (nameList == null || nameList.isEmpty()) {
            return "";
        } else {
            for (String name : (ArrayList<String>) nameList) {
                if (!"default".equals(name) && !name.startsWith("com.obdera.orux") && !name.equals("om_default_preferences")) {
                    joined.append(name);
                    joined.append('@');
                }
            }
            if (joined.length() > 0) {
                joined.deleteCharAt(joined.length() - 1);
            }
            return joined.toString();
        }
    }

    public static ArrayList parseProfileNames(String rawNames) {
        ArrayList names = new ArrayList();
        if (rawNames != null && !rawNames.isEmpty()) {
            String[] split = rawNames.split("@");
            for (String s : split) {
                if (!s.startsWith("com.obdera.orux") && !s.equals("om_default_preferences")) {
                    names.add(s);
                }
            }
        }
        names.remove("default");
        return names;
    }

    public static synchronized boolean deleteProfile(String profileName) {
        if (profileName != null && !profileName.equals("default") && !"om_default_preferences".equals(profileName)) {
            File prefsDir = ProfileUtils.getPrefsDir();
            if (prefsDir == null) {
                return false;
            } else {
                File deletedFile = new File(prefsDir, profileName + ".xml");
                try {
                    if (!deletedFile.exists()) {
                        getProfileNames().remove(profileName);
                    } else {
                        if (!deletedFile.delete()) {
                            return false;
                        }

                        getProfileNames().remove(profileName);

                        String bkpDirPath = Aplicacion.instance.getStorageDir() + File.separator
                                + Aplicacion.instance.getString(R.string.comp_prefs);
                        File bkpFile = new File(bkpDirPath, "om2_" + profileName + ".xml");
                        if (bkpFile.exists()) {
                            bkpFile.delete();
                        }

                        saveProfileList();
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    public static synchronized void saveProfileList() {
        SharedPreferences.Editor editor = Aplicacion.instance.getSharedPreferences("Perfil_OM", 0).edit();
        ArrayList profileNames = getProfileNames();
        profileNames.remove("default");
        editor.putString("perfiles", joinProfileNames(profileNames));
        profileNames.add(0, "default");
        editor.apply();
    }

    public static void backupProfiles() {
        String dirPath = Aplicacion.instance.getStorageDir() + File.separator
                + Aplicacion.instance.getString(R.string.comp_prefs);
        File dir = new File(dirPath);
        if (!dir.exists() ? !dir.mkdirs() : false) {
            return;
        }
        File prefsDir = ProfileUtils.getPrefsDir();
        if (prefsDir != null && prefsDir.isDirectory()) {
            File[] files = prefsDir.listFiles();
            ArrayList profileNames;
            synchronized (ProfileManager.class) {
                profileNames = new ArrayList(getProfileNames());
            }
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    String profileName = name.substring(0, name.length() - 4);
                    try {
                        if (profileNames.contains(profileName)) {
                            FileUtils.transformFile(file, dirPath + "om2_" + profileName + ".xml", "BACKUP_KEY_PLACEHOLDER", true);
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    public static synchronized ArrayList getProfileNames() {
        if (profileNames.size() != 0) {
            return profileNames;
        } else {
            profileNames.add("default");
            String joinedNames = Aplicacion.instance.getSharedPreferences("Perfil_OM", 0).getString("perfiles", null);
            profileNames.addAll(parseProfileNames(joinedNames));
            return profileNames;
        }

    }

    public static boolean importProfiles(boolean overwrite) {
        String bkpDirPath = Aplicacion.instance.getStorageDir() + File.separator
                + Aplicacion.instance.getString(R.string.comp_prefs);
        File prefsDir = ProfileUtils.getPrefsDir();
        ArrayList profileNames = getProfileNames();
        if (prefsDir == null) {
            return true;
        } else if (!prefsDir.isDirectory()) {
            return true;
        } else {
            File bkpDir = new File(bkpDirPath);
            if (bkpDir.exists() && bkpDir.isDirectory()) {
                File[] bkpFiles = bkpDir.listFiles();
                if (bkpFiles != null) {
                    for (File bkpFile : bkpFiles) {
                        String fileName = bkpFile.getName();
                        try {
                            if (fileName.startsWith("om2_")) {
                                String profileName = fileName.substring('\u0004', fileName.length() - 4);
                                synchronized (ProfileManager.class) {
                                    if (!profileName.startsWith("om_default_preferences") && !profileName.startsWith("com.obdera.orux") && !profileNames.contains(profileName)) {
                                        ProfileManager.profileNames.add(profileName);
                                    }
                                }

                                String outPath = prefsDir + File.separator + profileName + ".xml";
                                if (overwrite || !(new File(outPath)).exists()) {
                                    FileUtils.transformFile(bkpFile, outPath, "BACKUP_KEY_PLACEHOLDER", false);

                                    if ((new File(prefsDir + File.separator + profileName + ".xml.bak")).exists()) {
                                        FileUtils.transformFile(bkpFile,
                                                prefsDir + File.separator + profileName + ".xml.bak",
                                                "BACKUP_KEY_PLACEHOLDER",
                                                false);
                                    }
                                }
                            }
                        } catch (IOException e) {
                        }
                    }
                    saveProfileList();
                }
                return true;
            } else {
                return true;
            }
        }

    }

    public static synchronized boolean createProfile(String sourceProfile, String newProfile) {
        if (getProfileNames().contains(newProfile)) {
            return false;
        } else {
            File config = ProfileUtils.getPrefsDir();
            if (config == null) {
                return false;
            } else {
                File createdFile = new File(config, newProfile + ".xml");
                File sourceFile;
                if (sourceProfile == null) {
                    try {
                        createdFile.createNewFile();
                    } catch (IOException e) {
                        return false;
                    }
                } else {
                    if (!sourceProfile.equals("default") && !sourceProfile.equals("om_default_preferences")) {
                        sourceFile = new File(config, sourceProfile + ".xml");
                    } else {
                        sourceFile = new File(config, "om_default_preferences.xml");
                    }
                    try {
                        FileUtils.copyFromPath(sourceFile.getAbsolutePath(), createdFile.getAbsolutePath());
                    } catch (IOException e) {
                        return false;
                    }
                }
                getProfileNames().add(newProfile);
                saveProfileList();

                Aplicacion.instance.getWorkerPool().submit(ProfileManager::backupProfiles);

                return true;
            }
        }

    }
}
