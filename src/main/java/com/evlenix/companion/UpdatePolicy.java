package com.evlenix.companion;

import java.util.Locale;

/** The rules an update manifest must meet before anything is downloaded. */
final class UpdatePolicy {
    static final class Release {
        final long code, size;
        final String name, url, sha, notes;
        final int minSdk;

        Release(long code, String name, String url, String sha, long size, int minSdk, String notes) {
            this.code = code; this.name = name; this.url = url; this.sha = sha;
            this.size = size; this.minSdk = minSdk; this.notes = notes;
        }

        String filename() { return "v" + code + "-" + sha + ".apk"; }
    }

    static Release validate(String packageName, long code, String name, String url, String sha,
                            long size, int minSdk, String notes) throws Exception {
        if (!"com.evlenix.companion".equals(packageName)) throw new Exception("更新清单不属于本APP");
        if (code <= 0 || name.trim().isEmpty()) throw new Exception("更新清单版本无效");
        if (!url.toLowerCase(Locale.ROOT).startsWith("https://")) throw new Exception("更新地址必须使用HTTPS");
        if (!sha.matches("[0-9a-fA-F]{64}")) throw new Exception("更新清单校验值无效");
        if (size <= 0) throw new Exception("更新包大小无效");
        return new Release(code, name, url, sha.toLowerCase(Locale.ROOT), size, minSdk, notes);
    }

    static boolean newer(Release release, long installedCode) { return release.code > installedCode; }

    static boolean safeFilename(String name) { return name.matches("v[0-9]+-[a-f0-9]{64}\\.apk"); }
}
