// Stand-in for the platform's resource manager: the text itself, with its {0}-style arguments filled in.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        String result = text;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
