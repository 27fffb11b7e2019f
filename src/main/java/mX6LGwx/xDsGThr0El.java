package mX6LGwx;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class xDsGThr0El {
	public static PackageInfo qStKtWP4an(PackageManager pm, String packageName, int flags) throws PackageManager.NameNotFoundException {
		return pm.getPackageInfo(packageName, flags);
	}
}
