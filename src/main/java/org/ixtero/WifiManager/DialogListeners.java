/*
 * Groups the callback interfaces through which the app's dialogs hand results back to their owner.
 * There is one nested interface per dialog, and each method receives the dialog instance plus its
 * result or the affected list item.
 */
package org.ixtero.WifiManager;

//
// A collection of all the dialog listeners we use.
//


public interface DialogListeners {
	public interface AddNetworkListener {
		public void onDlgAddNetwork(DlgAddNetwork indlg, APList.AddRequest in);
	}

    public interface NetworkActionListener {
        public void OnDlgNetworkIsReadOnly(DlgNetworkAction in, APList.Item detail);

        public void OnDlgNetworkAction(DlgNetworkAction in, DlgNetworkAction.ActionRequest result);
    }

	public interface AdvIconListener {
	    public void OnDlgAdvIcon(DlgAdvIcon indlg, APList.Item detail, int which, boolean isAutoDismiss);
	}

	public interface AdvPasswordListener {
	    public void OnDlgAdvPassword(DlgAdvPassword indlg, DlgAdvPassword.PasswordResult in);
	}

	public interface AdvAddressListener {
	    public void OnDlgAdvAddress(DlgAdvAddress indlg, DlgAdvAddress.AddressResult in);
	}

	public interface AdvProxyListener {
	    public void OnDlgAdvProxy(DlgAdvProxy indlg, DlgAdvProxy.ProxyResult in);
	}

	public interface AdvDescriptionListener {
	    /**
	     * Delivers the edited ssid and auto-associate flag for the given list item.
	     */
	    public void OnDlgAdvDescription(DlgAdvDescription indlg, APList.Item detail, String ssid,
	            boolean autoAssociate);
	}

}
