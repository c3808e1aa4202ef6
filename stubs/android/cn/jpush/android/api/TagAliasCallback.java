package cn.jpush.android.api;

import java.util.Set;

/** Stand-in for the push service's alias callback interface (see JPushInterface). */
public interface TagAliasCallback {
    void gotResult(int responseCode, String alias, Set<String> tags);
}
