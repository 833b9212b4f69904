package com.veldetro.android.liftmaster.myq;

/**
 * Account change notifications come from AccountManager; its listeners may be declared as this
 * type.
 */
public class AccountObservable {

	public interface AccountListener extends AccountManager.AccountListener {
	}
}
