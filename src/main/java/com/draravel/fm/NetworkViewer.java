package com.draravel.fm;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileParser;
import com.draravel.fm.core.POJOListAdapter;
import com.draravel.fm.core.ProgressTask;
import com.draravel.fm.core.ThemeManager;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;
import com.draravel.fm.dialog.AuthDialog;
import com.draravel.fm.dialog.AuthLabelDialog;
import com.draravel.fm.network.BoxHelper2;
import com.draravel.fm.network.BoxInfo2;
import com.draravel.fm.network.DavInfo;
import com.draravel.fm.network.DropboxHelper;
import com.draravel.fm.network.DropboxInfo;
import com.draravel.fm.network.FTPInfo;
import com.draravel.fm.network.FTPSInfo;
import com.draravel.fm.network.GDriveHelper;
import com.draravel.fm.network.GDriveInfo;
import com.draravel.fm.network.GDriveInfo2;
import com.draravel.fm.network.LANInfo;
import com.draravel.fm.network.NetInfo;
import com.draravel.fm.network.SFTPInfo;
import com.draravel.fm.network.SkyDriveHelper;
import com.draravel.fm.network.SkyDriveInfo;
import com.draravel.fm.network.SugarSyncHelper;
import com.draravel.fm.network.SugarSyncInfo;
import com.draravel.fm.network.UbuntuHelper;
import com.draravel.fm.network.UbuntuInfo;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.util.Arrays;

/**
 * Lists the saved network places. Opening one returns its path to the caller (extra "path");
 * places are added, edited and deleted here. Servers are asked for address, port and login;
 * cloud services go through the sign-in steps their helpers have.
 */
public class NetworkViewer extends BaseActivity {

	private static final int MENU_ADD = 0;

	private FileDBHelper helper;
	private NetworkDAO dao;
	private POJOListAdapter<NetInfo> adapter;

	/** A Dropbox sign-in under way; checked when the screen comes back. */
	private DropboxAPI<AndroidAuthSession> dropboxApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeManager.applyActivityTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view);
		setTitle(R.string.network);

		helper = new FileDBHelper(this);
		dao = new NetworkDAO(helper);

		adapter = new POJOListAdapter<NetInfo>(this, R.layout.file) {
			@Override
			protected void bindView(View view, Context context, NetInfo info) {
				TextView name = (TextView) view.findViewById(R.id.name);
				TextView path = (TextView) view.findViewById(R.id.path);
				((ImageView) view.findViewById(R.id.icon)).setImageResource(info.getIconRes());
				name.setText(info.getLabelRes());
				// The displayed path never shows the password.
				path.setText(info.account != null ? info.account : FileParser.toDisplayedPath(info.toPath()));
				name.setTextSize(ThemeManager.getFontSize(context, ThemeManager.FontSize.FONT_MULTI_LARGE));
				path.setTextSize(ThemeManager.getFontSize(context, ThemeManager.FontSize.FONT_MULTI_SMALL));
			}
		};

		ListView entryList = (ListView) findViewById(R.id.entryList);
		entryList.setAdapter(adapter);
		TextView empty = (TextView) findViewById(R.id.empty);
		empty.setText(R.string.noNetwork);
		entryList.setEmptyView(empty);

		entryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NetInfo info = adapter.getItem(position);
				setResult(RESULT_OK, new Intent().putExtra(Constants.PATH, info.toPath()));
				finish();
			}
		});

		entryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showActions(adapter.getItem(position));
				return true;
			}
		});

		refresh();
	}

	private void refresh() {
		adapter.setInput(dao.queryNetworkInfos());
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD, 0, R.string.addNetwork).setIcon(R.drawable.l_create);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ADD) {
			showAdd();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showAdd() {
		final NetInfo[] infos = new NetInfo[] { new FTPInfo(), new FTPSInfo(), new SFTPInfo(), new LANInfo(),
				new DavInfo(), new DropboxInfo(), new GDriveInfo(), new GDriveInfo2(), new SkyDriveInfo(), new BoxInfo2(),
				new SugarSyncInfo(), new UbuntuInfo() };
		CharSequence[] labels = new CharSequence[infos.length];
		for (int i = 0; i < infos.length; i++) {
			labels[i] = getText(infos[i].getLabelRes());
		}

		new AlertDialog.Builder(this).setTitle(R.string.addNetwork)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						add(infos[which]);
					}
				}).show();
	}

	private void add(final NetInfo info) {
		if (info instanceof DropboxInfo) {
			dropboxApi = DropboxHelper.startAuth(this);
		} else if (info instanceof GDriveInfo) {
			String scope = info instanceof GDriveInfo2 ? "https://www.googleapis.com/auth/drive"
					: "https://docs.google.com/feeds/";
			askAccessCode(info, "https://accounts.google.com/o/oauth2/auth?response_type=code&client_id="
					+ Uri.encode(GDriveInfo.CLIENT_ID) + "&redirect_uri=" + Uri.encode(GDriveInfo.REDIRECT_URI) + "&scope="
					+ Uri.encode(scope));
		} else if (info instanceof BoxInfo2) {
			askAccessCode(info, "https://www.box.com/api/oauth2/authorize?response_type=code&client_id="
					+ Uri.encode(BoxHelper2.CLIENT_ID));
		} else if (info instanceof SkyDriveInfo) {
			new LiveAuthClient(this, SkyDriveInfo.CLIENT_ID).login(this, Arrays.asList(SkyDriveInfo.SCOPES),
					new LiveAuthListener() {
						@Override
						public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
							((SkyDriveInfo) info).refreshToken = session.getRefreshToken();
							signIn(info, null, null);
						}

						@Override
						public void onAuthError(LiveAuthException exception, Object userState) {
							Toast.makeText(NetworkViewer.this, R.string.operation_failed, Toast.LENGTH_LONG).show();
						}
					});
		} else if (info instanceof SugarSyncInfo || info instanceof UbuntuInfo) {
			AuthDialog login = new AuthDialog(this) {
				@Override
				protected void onAuth(String userName, String password) {
					dismiss();
					signIn(info, userName, password);
				}
			};
			login.setTitle(info.getLabelRes());
			login.show();
		} else {
			new PlaceDialog(info).show();
		}
	}

	private void showActions(final NetInfo info) {
		final boolean editable = info instanceof SFTPInfo || info instanceof LANInfo || info instanceof DavInfo;
		CharSequence[] items = editable ? new CharSequence[] { getText(R.string.edit), getText(R.string.delete) }
				: new CharSequence[] { getText(R.string.delete) };

		new AlertDialog.Builder(this).setTitle(info.getLabelRes())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (editable && which == 0) {
							new PlaceDialog(info).show();
						} else {
							// the DAO lets a disposable place clean up
							dao.delete(info);
							refresh();
						}
					}
				}).show();
	}

	private void save(NetInfo info) {
		if (info.id == -1) {
			dao.insert(info);
		} else {
			dao.update(info);
		}
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Back from the Dropbox sign-in: a successful one gives the keys to keep.
		if (dropboxApi != null) {
			AndroidAuthSession session = dropboxApi.getSession();
			if (session.authenticationSuccessful()) {
				session.finishAuthentication();
				AccessTokenPair pair = session.getAccessTokenPair();
				DropboxInfo info = new DropboxInfo();
				info.accessKey = pair.key;
				info.accessSecret = pair.secret;
				save(info);
			}
			dropboxApi = null;
		}
	}

	/**
	 * Google and Box sign in in the browser, which shows an access code; the code is pasted here
	 * and exchanged for the tokens.
	 */
	private void askAccessCode(final NetInfo info, String uri) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
		}

		final EditText code = new EditText(this);
		code.setSingleLine();
		code.setHint(R.string.accessCode);
		new AlertDialog.Builder(this).setTitle(info.getLabelRes()).setMessage(R.string.accessCodeDesc).setView(code)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						signIn(info, code.getText().toString().trim(), null);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Runs the helpers' sign-in calls off the UI thread with the pasted code, or the user name and
	 * password; the place is kept only when they succeed.
	 */
	private void signIn(final NetInfo info, final String user, final String password) {
		new ProgressTask<Void, Boolean>(this) {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					if (info instanceof GDriveInfo) {
						GDriveInfo gdrive = (GDriveInfo) info;
						gdrive.accessCode = user;
						GDriveHelper.queryAccessToken(gdrive);
						if (gdrive.accessToken == null) {
							return false;
						}
						if (gdrive instanceof GDriveInfo2) {
							GDriveHelper.queryAccountInfo2((GDriveInfo2) gdrive);
						} else {
							GDriveHelper.queryAccountInfo(gdrive);
						}
						return true;
					} else if (info instanceof BoxInfo2) {
						BoxHelper2.queryAccessToken((BoxInfo2) info, user);
						return ((BoxInfo2) info).userId != null;
					} else if (info instanceof SugarSyncInfo) {
						SugarSyncHelper.queryRefreshToken((SugarSyncInfo) info, user, password);
						info.account = user;
						return ((SugarSyncInfo) info).refreshToken != null;
					} else if (info instanceof UbuntuInfo) {
						UbuntuHelper.queryToken((UbuntuInfo) info, user, password);
						info.account = user;
						return ((UbuntuInfo) info).token != null;
					} else {
						SkyDriveInfo skydrive = (SkyDriveInfo) info;
						LiveConnectClient client = new SkyDriveHelper(NetworkViewer.this, skydrive).getClient();
						if (client == null) {
							return false;
						}
						skydrive.accountId = client.get("me").getResult().optString("id");
						return skydrive.accountId.length() > 0;
					}
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void doPostExecute(Boolean result) {
				if (result) {
					save(info);
				} else {
					Toast.makeText(NetworkViewer.this, R.string.operation_failed, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		helper.close();
	}

	/**
	 * Address (in the label field), user and password, plus what the kind of server stores: port
	 * and encoding (FTP, FTPS, SFTP), data connection mode (FTP, FTPS), implicit SSL (FTPS), domain
	 * (LAN) and https (WebDAV).
	 */
	private class PlaceDialog extends AuthLabelDialog {
		private NetInfo info;
		private EditText port;
		private EditText extra;
		private CheckBox passive;
		private CheckBox implicit;
		private CheckBox https;
		private boolean filled = false;

		PlaceDialog(NetInfo info) {
			super(NetworkViewer.this);
			this.info = info;
			setTitle(info.getLabelRes());
		}

		@Override
		protected View createContents() {
			LinearLayout root = (LinearLayout) super.createContents();
			label.setHint(R.string.address);
			userName.setHint(R.string.netUser);
			password.setHint(R.string.netPassword);

			View more = LayoutInflater.from(getContext()).inflate(R.layout.network_place, root, false);
			root.addView(more);
			port = (EditText) more.findViewById(R.id.port);
			extra = (EditText) more.findViewById(R.id.extra);
			passive = (CheckBox) more.findViewById(R.id.passive);
			implicit = (CheckBox) more.findViewById(R.id.implicit);
			https = (CheckBox) more.findViewById(R.id.https);

			boolean ftp = info instanceof SFTPInfo;
			port.setVisibility(ftp ? View.VISIBLE : View.GONE);
			extra.setVisibility(ftp || info instanceof LANInfo ? View.VISIBLE : View.GONE);
			extra.setHint(ftp ? R.string.encoding : R.string.domain);
			passive.setVisibility(info instanceof FTPInfo ? View.VISIBLE : View.GONE);
			implicit.setVisibility(info instanceof FTPSInfo ? View.VISIBLE : View.GONE);
			https.setVisibility(info instanceof DavInfo ? View.VISIBLE : View.GONE);
			return root;
		}

		@Override
		protected void prepareContents() {
			// Filled once, so that a re-show keeps what was typed.
			if (!filled) {
				filled = true;
				if (info instanceof SFTPInfo) {
					SFTPInfo sftp = (SFTPInfo) info;
					setTexts(sftp.server, sftp.username, sftp.password, sftp.encoding);
					port.setText(String.valueOf(sftp.port));
					if (info instanceof FTPInfo) {
						passive.setChecked(((FTPInfo) info).dataConnectionMode == FTPInfo.MODE_PASSIVE);
					}
					if (info instanceof FTPSInfo) {
						implicit.setChecked(((FTPSInfo) info).isImplicit);
					}
				} else if (info instanceof LANInfo) {
					LANInfo lan = (LANInfo) info;
					setTexts(lan.address, lan.username, lan.password, lan.domain);
				} else if (info instanceof DavInfo) {
					DavInfo dav = (DavInfo) info;
					setTexts(dav.address, dav.username, dav.password, null);
					https.setChecked(dav.https);
				}
			}
			super.prepareContents();
		}

		private void setTexts(String address, String user, String pass, String more) {
			label.setText(address);
			userName.setText(user);
			password.setText(pass);
			extra.setText(more);
		}

		@Override
		protected void onAuth(String userName, String password, String address) {
			address = address.trim();
			String more = extra.getText().toString().trim();
			if (info instanceof SFTPInfo) {
				SFTPInfo sftp = (SFTPInfo) info;
				sftp.server = address;
				sftp.username = userName;
				sftp.password = password;
				sftp.encoding = more.length() > 0 ? more : "UTF-8";
				try {
					sftp.port = Integer.parseInt(port.getText().toString().trim());
				} catch (NumberFormatException e) {
					// an empty or wrong port keeps the one the kind of server uses
				}
				if (info instanceof FTPInfo) {
					((FTPInfo) info).dataConnectionMode = passive.isChecked() ? FTPInfo.MODE_PASSIVE
							: FTPInfo.MODE_ACTIVE;
				}
				if (info instanceof FTPSInfo) {
					((FTPSInfo) info).isImplicit = implicit.isChecked();
				}
			} else if (info instanceof LANInfo) {
				LANInfo lan = (LANInfo) info;
				lan.address = address;
				lan.username = userName;
				lan.password = password;
				lan.domain = more;
			} else if (info instanceof DavInfo) {
				DavInfo dav = (DavInfo) info;
				dav.address = address;
				dav.username = userName;
				dav.password = password;
				dav.https = https.isChecked();
			}

			save(info);
			dismiss();
		}
	}
}
