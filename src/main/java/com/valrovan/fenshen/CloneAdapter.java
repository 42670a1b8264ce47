/*
 * Binds a list of CloneEntry records to list rows. setEntries swaps the backing list, and getView
 * reuses row views through a Holder kept in the view tag. For each row it loads the target app's
 * icon from the host package manager, then picks the mode tag and status from the entry's mode.
 * Work-profile status comes from the two id sets given to the constructor, virtual-engine status
 * comes from the engine, and any other mode gets a fixed label. The sets and the engine are held
 * by reference, so changes the caller makes to them show up on the next getView.
 */
package com.valrovan.fenshen;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrovan.fenshen.modeb.VirtualEngine;
import com.valrovan.fenshen.model.CloneEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * 分身列表的适配器。根据模式显示不同的标签与安装状态。
 * 引擎分支的"是否已安装"状态看 VirtualEngine.isInstalled。
 */
public class CloneAdapter extends BaseAdapter {

    private final Context ctx;
    private final PackageManager pm;
    /**
     * Never null: setEntries turns a null argument into an empty list, so getCount then returns 0.
     */
    private List<CloneEntry> entries = new ArrayList<>();
    /** 未安装但可修复的工作资料分身 */
    private final HashSet<String> brokenWorkIds;
    /** 工作资料不可用的分身：其卡片显示"不可用" */
    private final HashSet<String> unusableWorkIds;
    /** 引擎分支的"已安装"判定依赖 engine.isInstalled()；可空 */
    private final VirtualEngine engine;

    /**
     * Formats as month-day hour:minute with no year, using the device's default locale.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

    public CloneAdapter(Context ctx, HashSet<String> brokenWorkIds,
                        HashSet<String> unusableWorkIds,
                        VirtualEngine engine) {
        this.ctx = ctx;
        // Fetched once and reused for every row's icon lookup.
        this.pm = ctx.getPackageManager();
        this.brokenWorkIds = brokenWorkIds;
        this.unusableWorkIds = unusableWorkIds;
        this.engine = engine;
    }

    /**
     * Keeps the caller's list itself, not a copy. This method does not notify the list view, so
     * rows refresh only when the caller triggers it.
     */
    public void setEntries(List<CloneEntry> list) {
        this.entries = list != null ? list : new ArrayList<>();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across setEntries calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A null convertView means no recycled row is available. The view is inflated once and its
        // children are cached in the tag, so later calls skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.item_clone, parent, false);
            holder = new Holder();
            holder.icon = convertView.findViewById(R.id.icon);
            holder.name = convertView.findViewById(R.id.name);
            holder.modeTag = convertView.findViewById(R.id.mode_tag);
            holder.status = convertView.findViewById(R.id.status);
            holder.lastLaunch = convertView.findViewById(R.id.last_launch);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        CloneEntry entry = entries.get(position);

        // 图标：用宿主包管理器取原 App 图标，取不到用默认图标
        Drawable icon;
        // getApplicationIcon throws when the package is not installed on the host. Any exception
        // falls back to the default activity icon instead of failing the row.
        try {
            icon = pm.getApplicationIcon(entry.targetPackage);
        } catch (Exception e) {
            icon = pm.getDefaultActivityIcon();
        }
        holder.icon.setImageDrawable(icon);
        holder.name.setText(entry.displayName);

        // 模式标签 + 安装状态
        if (CloneEntry.MODE_WORK_PROFILE.equals(entry.mode)) {
            holder.modeTag.setText("工作资料");
            holder.modeTag.setBackgroundResource(R.drawable.bg_tag_work);
            holder.modeTag.setTextColor(Color.parseColor("#1d4ed8"));
            // The unusable check comes first, so an id found in both sets shows as unavailable
            // rather than repairable.
            if (unusableWorkIds.contains(entry.id)) {
                holder.status.setText("● 工作资料不可用");
                holder.status.setTextColor(Color.parseColor("#6b7280"));
            } else if (brokenWorkIds.contains(entry.id)) {
                holder.status.setText("● 未安装·可修复");
                holder.status.setTextColor(Color.parseColor("#d97706"));
            } else {
                holder.status.setText("● 已安装");
                holder.status.setTextColor(Color.parseColor("#059669"));
            }
        } else if (CloneEntry.MODE_VIRTUAL.equals(entry.mode)) {
            holder.modeTag.setText("虚拟引擎");
            holder.modeTag.setBackgroundResource(R.drawable.bg_tag_virtual);
            holder.modeTag.setTextColor(Color.parseColor("#15803d"));
            // A null or unavailable engine is caught here, so isInstalled is only ever called on
            // an available engine.
            if (engine == null || !engine.isAvailable()) {
                holder.status.setText("● 引擎未接入");
                holder.status.setTextColor(Color.parseColor("#6b7280"));
            } else if (engine.isInstalled(entry.targetPackage, entry.virtualUserId)) {
                holder.status.setText("● 已安装");
                holder.status.setTextColor(Color.parseColor("#059669"));
            } else {
                holder.status.setText("● 未安装");
                holder.status.setTextColor(Color.parseColor("#d97706"));
            }
        } else {
            holder.modeTag.setText("改包重签");
            holder.modeTag.setBackgroundResource(R.drawable.bg_tag_grey);
            holder.modeTag.setTextColor(Color.parseColor("#6b7280"));
            holder.status.setText("● 未实现");
            holder.status.setTextColor(Color.parseColor("#6b7280"));
        }

        // 上次启动
        if (entry.lastLaunchAt <= 0) {
            holder.lastLaunch.setText("还没启动过");
        } else {
            holder.lastLaunch.setText("上次启动：" + fmt.format(new Date(entry.lastLaunchAt)));
        }

        return convertView;
    }

    /**
     * Caches the five child views of one row so a recycled row can be rebound without looking them
     * up again.
     */
    private static class Holder {
        ImageView icon;
        TextView name;
        TextView modeTag;
        TextView status;
        TextView lastLaunch;
    }
}
