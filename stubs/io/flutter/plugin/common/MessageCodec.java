// Stand-in for Flutter's MessageCodec: values pass in process unencoded, so it has no members.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
