/*
 * Feeds the saved-account drop-down: each row shows one User's id and a delete icon. A tap on the
 * icon is passed to the DeleteUser set on the adapter, with the row position as the view tag.
 * setListUsers swaps in a new list and redraws. getView reuses recycled rows and rebinds text, tag
 * and listener each time.
 */
package com.pelsaria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsaria.R;
import com.pelsaria.bean.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录界面下拉的账号列表
 */
public class UserAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Starts empty, so getCount returns 0 before setListUsers; afterwards it refers to the
	 * caller's list object itself.
	 */
	private List<User> listUsers = new ArrayList<User>();
	private DeleteUser deleteUser;

	public UserAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setDeleteUser(DeleteUser deleteUser) {
		this.deleteUser = deleteUser;
	}

	public void setListUsers(List<User> listUsers) {
		this.listUsers = listUsers;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listUsers.size();
	}

	@Override
	public User getItem(int position) {
		return listUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adpter_user_item, parent, false);
		}
		TextView tvAccount = (TextView) convertView.findViewById(R.id.user_item_account);
		ImageView ivDelete = (ImageView) convertView.findViewById(R.id.user_item_delete);
		tvAccount.setText(listUsers.get(position).getId());
		// the position tells LoginActivity which account to delete
		ivDelete.setTag(Integer.valueOf(position));
		// deleteUser is read only when the tap happens, so set it before any row can be tapped.
		ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteUser.deleteUserClick(v);
			}
		});
		return convertView;
	}

	public interface DeleteUser {
		void deleteUserClick(View v);
	}
}
