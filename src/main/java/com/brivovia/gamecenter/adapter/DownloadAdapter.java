/*
 * Feeds an expandable list with four groups: downloading and downloaded records, held as a list of
 * two lists, and upgradable and installed apps, each in its own list. Each group header shows its
 * title and an item count capped at "99+". Each child row is one of three view types: a
 * placeholder for an empty group, a download item view, or an app item view for the update and
 * installed groups. One expanded row is tracked by the selected group and child positions plus
 * three flags that say which list it came from; setChildSelectedItem toggles a row and closes the
 * previous one, and the setters and removeItem clear the selection when its group's data changes.
 * Updates go from upgradeApp or updateAll through a network check and an optional mobile-data
 * prompt, then either install a completed download or start a task on the DownloadService.
 */
package com.brivovia.gamecenter.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.listener.OnItemButtonClickListener;
import com.brivovia.gamecenter.model.AppInfo;
import com.brivovia.gamecenter.model.UpgradableAppInfo;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.task.CheckAndInstall;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.ComplexAppListItemView;
import com.brivovia.gamecenter.widget.FileManagerListItemView;
import com.uc.dialog.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 下载Adapter
 */
public class DownloadAdapter extends BaseExpandableListAdapter {

    /**
     * Group positions of the update and installed lists. The two download groups take positions 0
     * and 1, declared further down.
     */
    public static final int GROUP_UPDATE = 2;
    public static final int GROUP_INSTALLED = 3;
    private List<UpgradableAppInfo> mUpgradableAppLists = new ArrayList<UpgradableAppInfo>();
    private List<AppInfo> mInstalledAppLists = new ArrayList<AppInfo>();

    /**
     * ChildView的类型有 0 : "no Task"，1：下载，2：（更新 and 已安装）
     */
    private final int CHILD_TYPE_COUNT = 3;
    /**
     * Values returned by getChildType. They must stay within 0 to CHILD_TYPE_COUNT - 1, because
     * the list view recycles child views by type.
     */
    private final int TYPE_NO_TASK = 0;
    private final int TYPE_DOWNLOAD = 1;
    private final int TYPE_APP = 2;

    /**
     * 點擊后選中的child的位置
     */
    private int mChildSelectedItem = -1;
    /**
     * 點擊后選中的group的位置
     */
    private int mGroupSelectedItem = -1;

    /**
     * These positions are also used directly as indexes into mDownloadRecords, which
     * initDownloadRecordList fills with two lists.
     */
    private final int GROUP_DOWNLOADING = 0;
    private final int GROUP_DOWNLOADED = 1;
    /**
     * Sent as the "primary" value and stat argument when the empty downloading placeholder is
     * tapped; null until setDownloadingFeatureTitle is called.
     */
    private String downloadingFeatureTitle;
    private Context mContext;
    /**
     * Group titles. The array length is the group count, and positions 0 to 3 are matched against
     * the group constants.
     */
    private String[] groups;
    private LayoutInflater mLayoutInflater;
    /**
     * 下载状态记录
     */
    private List<List<DownloadRecord>> mDownloadRecords;

    /**
     * 点击下载列表的item
     */
    private boolean isDownloadAppItemClick;
    /**
     * 点击待更新列表的item
     */
    private boolean isUpgradableAppItemClick;

    /**
     * May be null, in which case addDownloadTask starts nothing and stores a null record on the
     * app info.
     */
    private DownloadService mDownloadService;

    /**
     * Handed to every item view so that its buttons report back with their group and child
     * positions.
     */
    private OnItemButtonClickListener mOnItemButtonClickListener;
    /**
     * 点击已安装列表的item
     */
    private boolean isInstalledAppItemClick;

    /**
     * Begins with two empty download lists, so both download groups can be drawn before
     * setDownloadRecordList is called. mContext is later cast to FragmentActivity for item views
     * and installs, so it must be one.
     */
    public DownloadAdapter(Context context, String[] groups, OnItemButtonClickListener onItemButtonClickListener, DownloadService downloadService) {
        this.mContext = context;
        this.groups = groups;
        mLayoutInflater = LayoutInflater.from(context);
        this.mOnItemButtonClickListener = onItemButtonClickListener;
        this.mDownloadService = downloadService;
        initDownloadRecordList();
    }

    /**
     * Replaces the download records. A null argument falls back to two empty lists, so indexes 0
     * and 1 stay valid. A selection in either download group is dropped because its positions may
     * not match the new data; the records' own checked flags are left as they are.
     */
    public void setDownloadRecordList(List<List<DownloadRecord>> downloadRecordList) {
        // when download list is changed,set the isClicked to false;
        isDownloadAppItemClick = false;
        this.mDownloadRecords = downloadRecordList;
        if (mDownloadRecords == null) {
            initDownloadRecordList();
        }
        // Only the download groups are reset, because the update and installed lists are not
        // touched here.
        if (mGroupSelectedItem == 1 || mGroupSelectedItem == 0) {
            mChildSelectedItem = -1;
            mGroupSelectedItem = -1;
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the row from the list for its group and clears that group's click flag, so
     * closeLastExpandItem won't try to uncheck it later. An out-of-range child position throws
     * from List.remove. Any other group position removes nothing but still goes through
     * resetSelectItem and a redraw.
     */
    public void removeItem(int groupPosition, int childPosition) {
        if(groupPosition == GROUP_DOWNLOADING||groupPosition == GROUP_DOWNLOADED){
            mDownloadRecords.get(groupPosition).remove(childPosition);
            isDownloadAppItemClick = false;
        }else if(groupPosition == GROUP_INSTALLED){
            mInstalledAppLists.remove(childPosition);
            isInstalledAppItemClick = false;
        }else if(groupPosition == GROUP_UPDATE){
            mUpgradableAppLists.remove(childPosition);
            isUpgradableAppItemClick = false;
        }
        resetSelectItem(groupPosition);
    }

    public List<List<DownloadRecord>> getDownloadRecords() {
        return mDownloadRecords;
    }

    @Override
    public int getGroupCount() {
        return groups.length;
    }

    /**
     * 每个子数据的数量, 当数量为0是显示NoTaskView
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        if (groupPosition == GROUP_DOWNLOADING
                || groupPosition == GROUP_DOWNLOADED) {
            // Expects mDownloadRecords to hold at least two lists, which initDownloadRecordList
            // and setDownloadRecordList keep true.
            count = mDownloadRecords.get(groupPosition).size();
        } else if (groupPosition == GROUP_UPDATE) {
            count = mUpgradableAppLists.size();
        } else if (groupPosition == GROUP_INSTALLED) {
            count = mInstalledAppLists.size();
        }
        // An empty group still reports one child, the placeholder row. getChildType returns
        // TYPE_NO_TASK for it, and isChildSelectable keeps it from being selected.
        if(count == 0) count = 1;
        return count;
    }

    @Override
    public String getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    /**
     * Reads only mDownloadRecords, so it gives results for groups 0 and 1. getChildView calls it
     * only for TYPE_DOWNLOAD rows; update and installed rows are read from their own lists.
     */
    @Override
    public DownloadRecord getChild(int groupPosition, int childPosition) {
        return mDownloadRecords.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and hasStableIds reports false, so the list view does not expect
        // an id to follow an item across data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View groupView = convertView;
        if (convertView == null) {
            groupView = mLayoutInflater
                    .inflate(R.layout.download_group_view, null);
        }
        TextView txtCount = (TextView) groupView
                .findViewById(R.id.group_item_name);
        ImageView expandedImage = (ImageView) groupView
                .findViewById(R.id.expand_image);
        // Counts the real items rather than calling getChildrenCount, which reports 1 for an empty
        // group, so an empty group shows "(0)".
        int childSize = 0;
        if (groupPosition == GROUP_DOWNLOADING
                || groupPosition == GROUP_DOWNLOADED) {
            childSize = mDownloadRecords.get(groupPosition).size();
        } else if (groupPosition == GROUP_UPDATE) {
            childSize = mUpgradableAppLists.size();
        } else if (groupPosition == GROUP_INSTALLED) {
            childSize = mInstalledAppLists.size();
        }

        // For example, 150 items give " (99+)" and 7 give " (7)".
        String childCount = (childSize > 99) ? "99+" : String
                .valueOf(childSize);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(groups[groupPosition]);
        String text = " (" + childCount + ")";
        SpannableString ss = new SpannableString(text);
        //字体颜色
        ForegroundColorSpan fcs = new ForegroundColorSpan(mContext.getResources().getColor(R.color.dark_red));
        // Only the " (n)" part gets the color; the title appended before it keeps the default
        // color.
        ss.setSpan(fcs, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(ss);
        txtCount.setText(sb);
        if (!isExpanded) {
            expandedImage.setImageResource(R.drawable.expand_off);
        } else {
            expandedImage.setImageResource(R.drawable.expand_on);
        }
        return groupView;
    }

    /**
     * Number of child view types: "no task", download record, update/installed app.
     */
    @Override
    public int getChildTypeCount() {
        return CHILD_TYPE_COUNT;
    }

    /**
     * Returns the child view type: the "no task" view when the group is empty,
     * otherwise the download item view or the update/installed item view.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // childPosition is not consulted. Every row of a non-empty group gets the same type, an
        // empty group's single placeholder row gets TYPE_NO_TASK, and an unknown group position
        // also falls back to TYPE_NO_TASK.
        int childType = TYPE_NO_TASK;
        if (groupPosition == GROUP_DOWNLOADING) {
            childType = (mDownloadRecords.get(groupPosition).size() == 0) ? TYPE_NO_TASK
                    : TYPE_DOWNLOAD;
        } else if (groupPosition == GROUP_DOWNLOADED) {
            childType = (mDownloadRecords.get(groupPosition).size() == 0) ? TYPE_NO_TASK
                    : TYPE_DOWNLOAD;
        } else if (groupPosition == GROUP_UPDATE) {
            childType = (mUpgradableAppLists.size() == 0) ? TYPE_NO_TASK
                    : TYPE_APP;
        } else if (groupPosition == GROUP_INSTALLED) {
            childType = (mInstalledAppLists.size() == 0) ? TYPE_NO_TASK
                    : TYPE_APP;
        }
        return childType;
    }

    /**
     * Get a View that displays the data for the specified child view. Child views can be collapsed or
     * expanded.
     *
     * When convertView is not null, the method can re-use this view instead of instatiating a new
     * View. However, the View must have the same type of view as the one you originally returned.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        View childView = null;

        int type = getChildType(groupPosition, childPosition);
        switch (type) {
            case TYPE_NO_TASK:
                // The placeholder is inflated fresh on each call, and convertView is not reused
                // for it.
                childView = mLayoutInflater.inflate(
                        R.layout.download_no_task, null);

                TextView textView = (TextView) (childView)
                        .findViewById(R.id.group_no_task);
                // Only the downloading placeholder does something when tapped: it logs a stat and
                // opens the featured detail page with the feature title. The others show "No "
                // plus the group title and an ellipsis.
                if (groupPosition == GROUP_DOWNLOADING) {
                    textView.setText("Get Some Hot Games");
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] args = {downloadingFeatureTitle, "", ""};
                            BrivoViaApplication.getInstance().addStat("btn_download_recom", args);
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("primary", downloadingFeatureTitle);
                            Util.openFeaturedDetail(mContext, "featured-games.downloading", map);
                        }
                    });
                }else{
                    textView.setOnClickListener(null);
                    textView.setText("No " + groups[groupPosition] + "...");
                }

                return childView;

            case TYPE_DOWNLOAD:
                ComplexAppListItemView complexItemView;

                // A recycled view of the other item type is not reused; a new download item view
                // is created in its place.
                if (null == convertView) {
                    complexItemView = new ComplexAppListItemView(mContext);
                } else if (convertView instanceof ComplexAppListItemView) {
                    complexItemView = (ComplexAppListItemView) convertView;
                } else {
                    complexItemView = new ComplexAppListItemView(mContext);
                }

                // Throws ClassCastException unless the adapter was built with a FragmentActivity.
                complexItemView.setActivity((FragmentActivity) mContext);
                DownloadRecord downloadRecord = getChild(groupPosition,
                        childPosition);
                complexItemView.setAppData(downloadRecord);
                complexItemView.setGroupPosition(groupPosition);
                complexItemView.setChildPosition(childPosition);
                complexItemView
                        .setmOnItemButtonClickListener(mOnItemButtonClickListener);

                // The record's checked flag, toggled by setChildSelectedItem, decides whether this
                // row's operation pad is shown.
                boolean isExpand = mDownloadRecords.get(groupPosition).get(childPosition).isChecked();
                complexItemView.showOperationPad(isExpand);

                return complexItemView;

            case TYPE_APP:
                FileManagerListItemView fileItemView;
                if (null == convertView) {
                    fileItemView = new FileManagerListItemView(mContext);
                } else if (convertView instanceof FileManagerListItemView) {
                    fileItemView = (FileManagerListItemView) convertView;
                } else {
                    fileItemView = new FileManagerListItemView(mContext);
                }

                // Stays false if the group matches neither case, so the pad is shown closed.
                boolean isViewExpand = false;
                fileItemView.setChildPosition(childPosition);
                fileItemView.setGroupPosition(groupPosition);
                fileItemView.setmOnItemButtonClickListener(mOnItemButtonClickListener);

                // Only the update and installed groups yield TYPE_APP, so no other case is
                // reached.
                switch (groupPosition) {
                    case GROUP_UPDATE:
                        UpgradableAppInfo upgradableAppInfo = mUpgradableAppLists.get(childPosition);
                        fileItemView.setAppData(upgradableAppInfo);
                        isViewExpand = mUpgradableAppLists.get(childPosition).isChecked();
                        break;
                    case GROUP_INSTALLED:
                        AppInfo appInfo = mInstalledAppLists.get(childPosition);
                        fileItemView.setAppData(appInfo);
                        isViewExpand = mInstalledAppLists.get(childPosition).isChecked();
                        break;
                }
                fileItemView.showOperationPad(isViewExpand);
                return fileItemView;
        }
        // Reached only if getChildType returns a value outside the three cases, which leaves
        // childView null.
        return childView;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Mirrors the empty-group checks in getChildType, so the placeholder row and unknown
        // groups can't be selected.
        boolean isSelectable = false;
        if (groupPosition == GROUP_DOWNLOADED
                || groupPosition == GROUP_DOWNLOADING) {
            isSelectable = mDownloadRecords.get(groupPosition).size() == 0 ? false
                    : true;
        } else if (groupPosition == GROUP_UPDATE) {
            isSelectable = mUpgradableAppLists.size() == 0 ? false
                    : true;
        } else if (groupPosition == GROUP_INSTALLED) {
            isSelectable = mInstalledAppLists.size() == 0 ? false : true;
        }
        return isSelectable;
    }

    /**
     * Toggles the checked flag of the tapped row and records it as the selection. If a different
     * row was selected before, closeLastExpandItem unchecks it first, so at most one row is
     * expanded at a time. Tapping the same row twice collapses it, and its positions stay
     * recorded. notifyDataSetChanged then redraws the rows.
     */
    public void setChildSelectedItem(int groupPosition, int childPosition) {
        if (mGroupSelectedItem >= 0 && mChildSelectedItem >= 0
                && (mGroupSelectedItem != groupPosition
                || mChildSelectedItem != childPosition)) {
            // Must run before the positions are overwritten at the end, because
            // closeLastExpandItem reads the old ones.
            closeLastExpandItem();
        }
        if (groupPosition == GROUP_DOWNLOADED
                || groupPosition == GROUP_DOWNLOADING) {
            // These bounds checks return early on stale positions and keep the previous selection.
            // The update and installed branches below have no such checks and index the list
            // directly.
            if (mDownloadRecords.size() == 0) return;
            if (mDownloadRecords.size() <= groupPosition) return;
            if (mDownloadRecords.get(groupPosition).size() == 0) return;
            if (mDownloadRecords.get(groupPosition).size() <= childPosition) return;
            /**
             * {@link ComplexAppListItemView}
             */
            DownloadRecord downloadRecord = mDownloadRecords.get(groupPosition).get(childPosition);
            boolean curChecked = downloadRecord.isChecked();
            downloadRecord.setChecked(!curChecked);

            // True only while the row is expanded; closeLastExpandItem uses these flags to tell
            // which list the stored positions point into.
            isDownloadAppItemClick = !curChecked;
            isUpgradableAppItemClick = false;
            isInstalledAppItemClick = false;

        } else if (groupPosition == GROUP_UPDATE) {
            /**
             * {@link FileManagerListItemView}
             */
            UpgradableAppInfo upgradableAppInfo = mUpgradableAppLists.get(childPosition);
            boolean curChecked = upgradableAppInfo.isChecked();
            upgradableAppInfo.setChecked(!curChecked);

            isDownloadAppItemClick = false;
            isUpgradableAppItemClick = !curChecked;
            isInstalledAppItemClick = false;

        } else if (groupPosition == GROUP_INSTALLED) {
        AppInfo appInfo = mInstalledAppLists.get(childPosition);
        boolean curCheck = appInfo.isChecked();
        appInfo.setChecked(!curCheck);

        // keep the GameBoosterHelper's installed app list in sync
        List<AppInfo> appInfoList = BrivoViaApplication.getInstance().getGameBoosterHelper().getInstalledAppList();
        // The helper's list is indexed by the same child position, so it must be in the same order
        // as mInstalledAppLists.
        AppInfo boosterAppInfo = appInfoList.get(childPosition);
        boosterAppInfo.setChecked(!curCheck);
        isDownloadAppItemClick = false;
        isUpgradableAppItemClick = false;
        isInstalledAppItemClick = !curCheck;
        }

        // Reached after a branch toggled a row, or when the group matched none of the four; the
        // download branch returns before this on bad positions.
        mGroupSelectedItem = groupPosition;
        mChildSelectedItem = childPosition;
        notifyDataSetChanged();
    }

    /**
     * Unchecks the row named by the stored group and child positions, picking the list by
     * whichever click flag is set; setChildSelectedItem sets at most one. If no flag is set, as
     * after a row was collapsed again, nothing changes. The stored positions are not reset here;
     * the caller overwrites them.
     */
    private void closeLastExpandItem() {

        if (isDownloadAppItemClick) {
            if (mDownloadRecords.size() == 0) return;
            if (mDownloadRecords.size() <= mGroupSelectedItem) return;
            if (mDownloadRecords.get(mGroupSelectedItem).size() == 0) return;
            if (mDownloadRecords.get(mGroupSelectedItem).size() <= mChildSelectedItem) return;

            DownloadRecord downloadRecord = mDownloadRecords.get(mGroupSelectedItem).get(mChildSelectedItem);
            downloadRecord.setChecked(false);
            isDownloadAppItemClick = false;
        } else if (isInstalledAppItemClick) {
            // Only the upper bound is checked; callers reach this only when mChildSelectedItem is
            // at least 0.
            if (mInstalledAppLists.size() <= mChildSelectedItem) return;
            AppInfo appInfo = mInstalledAppLists.get(mChildSelectedItem);
            appInfo.setChecked(false);
            // keep the GameBoosterHelper's installed app list in sync
            List<AppInfo> appInfoList = BrivoViaApplication.getInstance().getGameBoosterHelper().getInstalledAppList();
            // Same index into the helper's list as in setChildSelectedItem, so both copies of the
            // row are collapsed together.
            AppInfo boosterAppInfo = appInfoList.get(mChildSelectedItem);
            boosterAppInfo.setChecked(false);
            isInstalledAppItemClick = false;
        } else if (isUpgradableAppItemClick) {
            if (mUpgradableAppLists.size() <= mChildSelectedItem) return;
            UpgradableAppInfo upgradableAppInfo = mUpgradableAppLists.get(mChildSelectedItem);
            upgradableAppInfo.setChecked(false);
            isUpgradableAppItemClick = false;
        }

    }

    /**
     * 把应用更新添加到下载任务中去
     */
    private void addDownloadTask(UpgradableAppInfo upgradableAppInfo) {
        // Starts a download of the update through the service, then stores the record the service
        // returns for this package and version code on the app info. Any exception is logged and
        // shown as a failure toast, and download_record then keeps its earlier value.
        try {
            String appName = upgradableAppInfo.label;
            String pkgName = upgradableAppInfo.pkg;
            String version = upgradableAppInfo.version_name;
            int versionCode = upgradableAppInfo.version_code;
            String appUrl = upgradableAppInfo.app_url;
            String iconUrl = upgradableAppInfo.icon_url;
            String signature = upgradableAppInfo.signature;
            int gameId = upgradableAppInfo.game_id;
            DownloadRecord downloadRecord = null;
            if (mDownloadService != null) {
                mDownloadService.startDownloadTask(appName, pkgName, version, versionCode, appUrl, iconUrl, signature, gameId, 0, 0, null, false);
                downloadRecord = mDownloadService.getDownloadRecord(pkgName, versionCode);
            }
            upgradableAppInfo.download_record = downloadRecord;
        } catch (Exception e) {
            e.printStackTrace();
            Util.showToast(mContext, R.string.add_download_task_failed);
        }
    }

    /**
     * 升级应用
     *
     * @param upgradableAppInfo 升级应用数据
     */
    public void upgradeApp(UpgradableAppInfo upgradableAppInfo) {

        // Looks up an existing record for this package and version code. A completed one is
        // installed from its file with no network use; otherwise the network check decides whether
        // to download.
        upgradableAppInfo.download_record = BrivoViaApplication.getInstance().getBrivoViaDAO().
                getDownloadRecordByPkgNameAndVersionCode(upgradableAppInfo.pkg, upgradableAppInfo.version_code);

        // 已下载的安装包直接安装
        if (upgradableAppInfo.download_record != null
                && upgradableAppInfo.download_record.state == DownloadRecord.STATE_COMPLETE) {
            CheckAndInstall.checkAndInstall((FragmentActivity) mContext, upgradableAppInfo.pkg,
                    upgradableAppInfo.download_record.appDestPath);
        } else {
            checkNetworkState(upgradableAppInfo);
        }
    }

    /**
     * 检查网络状况,是否继续下载
     *
     * @param upgradableAppInfo 升级应用数据
     */
    private void checkNetworkState(final UpgradableAppInfo upgradableAppInfo) {
        // With no network there is only a toast. On Wi-Fi the update is queued at once, and on any
        // other connection the user is asked first.
        NetworkState networkState = NetworkUtil.getNetworkState(mContext);
        if (networkState == NetworkState.UNAVAILABLE) {
            Util.showToast(mContext, R.string.toast_msg_no_network_tip);
        } else if (networkState == NetworkState.WIFI) {
            addUpgradableTask(upgradableAppInfo);
        } else {
            showConfirmContinueDlg(upgradableAppInfo);
        }
    }

    private void showConfirmContinueDlg( final UpgradableAppInfo upgradableAppInfo) {
        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
        b.setTitle(R.string.info);
        b.setMessage(R.string.dlg_msg_not_wifi_tip);
        b.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only on "yes"; the "no" button has no listener and just closes the
                        // dialog.
                        addUpgradableTask(upgradableAppInfo);
                    }
                });
        b.setNegativeButton(R.string.no, null);
        b.show();
    }

    /**
     * 添加待更新应用至下载列表中
     *
     * @param upgradableAppInfo 升级应用数据
     */
    private void addUpgradableTask(UpgradableAppInfo upgradableAppInfo) {

        // An update for this client's own package opens its market page and leaves the list as it
        // is. Any other app is queued and removed from the update list, even when addDownloadTask
        // failed and showed its toast.
        if (upgradableAppInfo.pkg.equals(mContext.getPackageName())) {
            String url = "market://details?id=" + mContext.getPackageName()
                    + "&referrer=client_upgrade";
            Util.openMarketUrl(mContext, url);
        } else {
            addDownloadTask(upgradableAppInfo);
            getUpgradableAppLists().remove(upgradableAppInfo);
            notifyDataSetChanged();
        }
    }

    /**
     * 显示提示对话框
     */
    private void showConfirmContinueDlg() {
        // Same mobile-data prompt as above, but "yes" updates every listed app.
        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
        b.setTitle(R.string.info);
        b.setMessage(R.string.dlg_msg_not_wifi_tip);
        b.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        upgradeAllApp();
                    }
                });
        b.setNegativeButton(R.string.no, null);
        b.show();
    }

    /**
     * 更新所有待更新应用
     */
    private void upgradeAllApp() {
        // Each pending update is either installed from a completed download or queued, then the
        // whole list is cleared, including apps that failed to queue. Clearing after the loop
        // matters, because removing items inside the for-each would throw
        // ConcurrentModificationException.
        if (mUpgradableAppLists.size() > 0) {
            for (UpgradableAppInfo upgradableAppInfo : mUpgradableAppLists) {
                upgradableAppInfo.download_record = BrivoViaApplication.getInstance().getBrivoViaDAO().
                        getDownloadRecordByPkgNameAndVersionCode(upgradableAppInfo.pkg, upgradableAppInfo.version_code);
                if (upgradableAppInfo.download_record != null
                        && upgradableAppInfo.download_record.state == DownloadRecord.STATE_COMPLETE) {
                    CheckAndInstall.checkAndInstall((FragmentActivity) mContext,
                            upgradableAppInfo.pkg, upgradableAppInfo.download_record.appDestPath);
                } else {
                    addDownloadTask(upgradableAppInfo);
                }
            }
            mUpgradableAppLists.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * With an empty update list the user only gets the no_update toast. Otherwise it follows the
     * same network branching as checkNetworkState, but for the whole list.
     */
    public void updateAll() {
        if (getUpgradableAppLists().size() > 0) {
            NetworkState networkState = NetworkUtil.getNetworkState(mContext);
            if (networkState == NetworkState.UNAVAILABLE) {
                Util.showToast(mContext, R.string.toast_msg_no_network_tip);
            } else if (networkState == NetworkState.WIFI) {
                upgradeAllApp();
            } else {
                showConfirmContinueDlg();
            }
        } else {
            Util.showToast(mContext, mContext.getString(R.string.no_update));
        }
    }

    /**
     * 设置安装列表中的数据
     *
     * @param installedAppLists the list of installed apps
     */
    public void setInstalledAppLists(List<AppInfo> installedAppLists) {
        // Keeps the caller's list itself, so later removals and toggles change that list. It must
        // not be null, because getChildrenCount and the other methods call size() on it.
        this.mInstalledAppLists = installedAppLists;
        isInstalledAppItemClick = false;
        resetSelectItem(GROUP_INSTALLED);
    }

    /**
     * 设置更新列表中的数据
     *
     * @param upgradableAppLists 数据源
     */
    public void setUpgradableAppLists(List<UpgradableAppInfo> upgradableAppLists) {
        // Keeps the caller's list itself; addUpgradableTask and upgradeAllApp later remove from it
        // or clear it. It must not be null.
        this.mUpgradableAppLists = upgradableAppLists;
        isUpgradableAppItemClick = false;
        resetSelectItem(GROUP_UPDATE);
    }

    /**
     * 返回安装列表中的数据
     *
     * @return 安装列表中的数据
     */
    public List<AppInfo> getInstalledAppLists() {
        return mInstalledAppLists;
    }

    /**
     * 返回更新列表中的数据
     *
     * @return 更新列表中的数据
     */
    public List<UpgradableAppInfo> getUpgradableAppLists() {
        return mUpgradableAppLists;
    }

    /**
     * If the {@link #mGroupSelectedItem} == param, it will reset the states
     * {@link #mChildSelectedItem},{@link #mGroupSelectedItem}
     *
     * @param groupPosition the position of the group
     */
    private void resetSelectItem(int groupPosition) {
        // A selection in any other group is kept. notifyDataSetChanged runs either way.
        if (mGroupSelectedItem == groupPosition) {
            mChildSelectedItem = -1;
            mGroupSelectedItem = -1;
        }
        notifyDataSetChanged();
    }

    public void setDownloadingFeatureTitle(String downloadingFeatureTitle) {
        this.downloadingFeatureTitle = downloadingFeatureTitle;
    }

    /**
     * Index 0 holds downloading records and index 1 downloaded ones, matching the group positions
     * used to index this list.
     */
    private void initDownloadRecordList() {
        mDownloadRecords = new ArrayList<List<DownloadRecord>>();
        mDownloadRecords.add(new ArrayList<DownloadRecord>());
        mDownloadRecords.add(new ArrayList<DownloadRecord>());
    }

}
