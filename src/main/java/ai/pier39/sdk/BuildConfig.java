package ai.pier39.sdk;

/**
 * SDK 构建时配置
 * 用于在运行时知道当前是在哪个环境
 */
public final class BuildConfig {
  // 构建类型：debug/release
  public static final String BUILD_TYPE = "release";

  // 是否为调试模式
  public static final boolean DEBUG = false;

  // 库包名
  public static final String LIBRARY_PACKAGE_NAME = "ai.pier39.sdk";

  // SDK 版本号
  public static final String SDK_VERSION = "1.0.0";
}
