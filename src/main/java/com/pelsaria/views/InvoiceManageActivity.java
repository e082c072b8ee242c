/*
 * Lists locally stored bills, lets the user select bills in invoice state 2 to build an invoice
 * total, filter the list by date range and state, and pass the selected bill ids and total to
 * OpenInvoiceActivity. On creation it shows the bills from the shared MenuActivity.db database,
 * then posts an encrypted request and merges the reply into that database before reloading the
 * list. billList backs the adapter, while clickbillList and invoiceMoney hold the current
 * selection and are changed together. When OpenInvoiceActivity returns an invoice id, the selected
 * bills are marked state 1 and reported back through the same request method.
 */
package com.pelsaria.views;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.adapter.InvoiceAdapter;
import com.pelsaria.bean.Bill;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 该类为开具发票的类
 * 
 */
public class InvoiceManageActivity extends BaseActivity {

	private Context context;
	private ListView listview;
	private RadioGroup radiogroup;
	private InvoiceAdapter adapter;
	private ImageView ivSearch;
	private Button btninvoice;
	private TextView textmoney, begintime, endtime;
	/**
	 * Running sum of productMoney over the bills in clickbillList. It is rounded to two decimals
	 * after each tap and reset to 0 after a search or a returned invoice.
	 */
	private float invoiceMoney;
	private Calendar calendar;
	/**
	 * billList is the adapter's list and is refilled from the database or from search results.
	 * searchbillList is scratch space for one search. updatebillList holds the bills reported by a
	 * type 225 request and is created only in onActivityResult.
	 */
	private ArrayList<Bill> billList, clickbillList, searchbillList, updatebillList;
	/**
	 * Refilled on every reload in the order openinvoice, auditinvoice, noinvoice, and handed to
	 * the adapter.
	 */
	private ArrayList<String> invoiceState;
	/**
	 * mYear, mMonth and mDay keep the last date picked in either picker, with mMonth zero-based as
	 * DatePicker delivers it. radioClick is the state (0, 1 or 2) that a search filters on.
	 */
	private int mYear, mMonth, mDay, radioClick;
	/**
	 * Picked dates as eight-digit yyyyMMdd strings, or null when unset. They are cleared when the
	 * search dialog opens and after each search.
	 */
	private String begin, end;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_invoicelist);
		setTittle(getString(R.string.invoice));
		// initView must run before addLisener because the listeners attach to the views it looks
		// up.
		initView();
		addLisener();
	}

	private void initView() {
		context = this;
		btninvoice = (Button) findViewById(R.id.btninvoice);
		ivSearch = (ImageView) findViewById(R.id.search);
		calendar = Calendar.getInstance();
		listview = (ListView) findViewById(R.id.listdata);
		textmoney = (TextView) findViewById(R.id.textmoney);
		billList = new ArrayList<Bill>();
		clickbillList = new ArrayList<Bill>();
		invoiceState = new ArrayList<String>();
		Toast.makeText(context, "发票总金额低于2000元，只能开普通发票。", Toast.LENGTH_LONG).show();
		updateView();
	}

	/**
	 * Reloads billList and the labels from the database, rebuilds the adapter, then requests
	 * server updates with type 224, which sends empty id, invoice id and state lists. If the
	 * database is null the list stays empty, but the request is still sent.
	 */
	private void updateView() {
		try {
			// Clearing first keeps repeated reloads from duplicating rows and labels.
			billList.clear();
			invoiceState.clear();
			if (MenuActivity.db != null) {
				ArrayList<Bill> bills = (ArrayList<Bill>) MenuActivity.db.findAll(Bill.class);
				if (bills != null)
					billList.addAll(bills);
				invoiceState.add(getString(R.string.openinvoice));
				invoiceState.add(getString(R.string.auditinvoice));
				invoiceState.add(getString(R.string.noinvoice));
				adapter = new InvoiceAdapter(this, R.layout.activity_invoiceinfo, billList, invoiceState);
				listview.setAdapter(adapter);
			}
			// Runs after the local rows are shown, so stored data appears first and the reply
			// later refreshes the list through updateNoReqest.
			getBillListInfo(224);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same reload as updateView but without the server request. It is called after a search and
	 * after a server reply, so it never starts another request.
	 */
	private void updateNoReqest(){
		try {
			billList.clear();
			invoiceState.clear();
			if (MenuActivity.db != null) {
				ArrayList<Bill> bills = (ArrayList<Bill>) MenuActivity.db.findAll(Bill.class);
				if (bills != null)
					billList.addAll(bills);
				invoiceState.add(getString(R.string.openinvoice));
				invoiceState.add(getString(R.string.auditinvoice));
				invoiceState.add(getString(R.string.noinvoice));
				adapter = new InvoiceAdapter(this, R.layout.activity_invoiceinfo, billList, invoiceState);
				listview.setAdapter(adapter);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	private void addLisener() {
		btninvoice.setOnClickListener(this);
		ivSearch.setOnClickListener(this);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes billList, which is the adapter's list, so rows still map
				// correctly after a search has narrowed it.
				Bill bill = billList.get(position);
				// Only state 2 bills toggle. The click flag 1/0 marks selection, and the amount is
				// added or subtracted so invoiceMoney tracks clickbillList. For example, tapping
				// bills of 12.50 and 7.25 gives 19.75, and tapping the 12.50 bill again leaves
				// 7.25.
				if (bill.getInvoiceState() == 2) {
					if (bill.getClick() == 0) {
						bill.setClick(1);
						invoiceMoney += Float.parseFloat(bill.getProductMoney());
						clickbillList.add(bill);
					} else {
						bill.setClick(0);
						invoiceMoney -= Float.parseFloat(bill.getProductMoney());
						clickbillList.remove(bill);
					}
					billList.set(position, bill);
				} else {
					Toast.makeText(context, getString(R.string.noopen_invoice), Toast.LENGTH_SHORT).show();
					bill.setClick(0);
				}
				adapter.notifyDataSetChanged();
				// US symbols keep a dot as the decimal separator, so Float.valueOf can parse the
				// formatted text. Re-rounding stops float drift: 0.1f plus 0.2f shows as 0.30.
				DecimalFormat df = new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(Locale.US));
				invoiceMoney = Float.valueOf(df.format(invoiceMoney));
				textmoney.setText(df.format(invoiceMoney));
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.search:
			// 每次查询从无日期开始
			begin = null;
			end = null;
			// The dialog and its views are inflated again on each search, so begintime, endtime
			// and radiogroup always point at the dialog currently open.
			View layout = getLayoutInflater().inflate(R.layout.dialog_searchinvoice, null);
			final AlertDialog ReAlert = new AlertDialog.Builder(this).setView(layout).create();
			ReAlert.setTitle(getString(R.string.query_invoice));
			begintime = (TextView) layout.findViewById(R.id.begintime);
			endtime = (TextView) layout.findViewById(R.id.endtime);
			radiogroup = (RadioGroup) layout.findViewById(R.id.radiogroup);
			// The date fields route back into this onClick through their begintime and endtime
			// ids.
			begintime.setOnClickListener(this);
			endtime.setOnClickListener(this);
			radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					radioValue(checkedId);
				}
			});
			layout.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dates become ints so that date order is numeric order. A value of 0 means
					// the date was not picked.
					int begindate = begin == null ? 0 : Integer.valueOf(begin);
					int enddate = end == null ? 0 : Integer.valueOf(end);
					// Rejects a range with only one end set, then a start after the end. With
					// neither end set, the search filters by state alone.
					if ((begindate == 0) != (enddate == 0)) {
						Toast.makeText(context, getString(R.string.nobeginend), Toast.LENGTH_SHORT).show();
						return;
					} else if (begindate > enddate) {
						Toast.makeText(context, getString(R.string.beginend), Toast.LENGTH_SHORT).show();
						return;
					}
					// Reads the checked button again so that radioClick matches the dialog even if
					// the change listener never fired.
					radioValue(radiogroup.getCheckedRadioButtonId());
					// Reloads from the database first so the search covers every stored bill, not
					// just the result of an earlier search.
					updateNoReqest();
					searchbillList = new ArrayList<Bill>();
					for (Bill bill : billList) {
						// Removing dashes and spaces from the stored date gives the same yyyyMMdd
						// form as begin and end. Both bounds are inclusive.
						int billdate = Integer.valueOf(bill.getProductDate().trim().replace("-", ""));
						if ((begindate == 0 || billdate >= begindate && billdate <= enddate) && bill.getInvoiceState() == radioClick) {
							searchbillList.add(bill);
						}
					}
					// The adapter was built on this list object, so it is refilled in place and
					// then notified.
					billList.clear();
					for (Bill b : searchbillList) {
						billList.add(b);
					}
					begin = null;
					end = null;
					// The selection and total are reset so the shown total matches the new,
					// unselected list.
					invoiceMoney = 0;
					clickbillList.clear();
					textmoney.setText(String.valueOf(invoiceMoney));
					adapter.notifyDataSetChanged();
					ReAlert.dismiss();
				}
			});
			ReAlert.show();
			break;
		case R.id.btninvoice:
			// Proceeds only with a positive total, so a selection whose amounts sum to 0 is not
			// sent.
			if (invoiceMoney > 0) {
					StringBuffer billIdList = new StringBuffer();
					for(Bill bill:clickbillList){
						billIdList.append(bill.getId()).append(",");
					}
					// Drops the trailing comma, so ids a and b become "a,b". With no selection the
					// string stays empty.
					String codeList = billIdList.toString();
					if (codeList.contains(",")) {
						codeList = codeList.substring(0, codeList.length() - 1);
					}
					Bundle bundle = new Bundle();
					Intent intent = new Intent(InvoiceManageActivity.this, OpenInvoiceActivity.class);
					bundle.putFloat("money", invoiceMoney);
					bundle.putString("listbillid", codeList);
					intent.putExtras(bundle);
					// onActivityResult checks for request code 0 to pick up the returned invoice
					// id.
					startActivityForResult(intent, 0);
			} else {
				Toast.makeText(InvoiceManageActivity.this, getString(R.string.select_invoice), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.begintime:
			DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
					mYear = year;
					mMonth = month;
					mDay = dayOfMonth;
					// DatePicker months are zero-based, so 1 is added. Month and day are
					// zero-padded, so month index 2, day 5 shows 03-05, and the digits-only string
					// always has eight characters.
					begintime.setText(new StringBuilder().append(mYear).append("-")
							.append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1)).append("-")
							.append((mDay < 10) ? "0" + mDay : (mDay)));
					begin = begintime.getText().toString().trim().replace("-", "");
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
			break;
		case R.id.endtime:
			DatePickerDialog edialog = new DatePickerDialog(InvoiceManageActivity.this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
							mYear = year;
							mMonth = month;
							mDay = dayOfMonth;
							/* 将选择的日期显示到TextView上 */
							endtime.setText(new StringBuilder().append(mYear).append("-")
									.append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1)).append("-")
									.append((mDay < 10) ? "0" + mDay : (mDay)));
							end = endtime.getText().toString().trim().replace("-", "");
						}
					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			edialog.show();
			break;
		}
	}

	/**
	 * Maps the checked button to a bill state. Any other id, such as -1 when nothing is checked,
	 * leaves radioClick unchanged.
	 */
	private void radioValue(int radioButtonId) {
		switch (radioButtonId) {
		case R.id.radioButton1:
			radioClick = 0;// 已开发票
			break;
		case R.id.radioButton2:
			radioClick = 1;// 已开待审核
			break;
		case R.id.radioButton3:
			radioClick = 2;// 未开
			break;
		}
	}
	
	/**
	 * 获取账单信息；type为225时同时提交已开票账单的更新
	 */
	private void getBillListInfo(final int type) {
		// The account phone number comes from shared preferences. Without one, no request is sent.
		String phone = LocalInfoUtil.getValueFromSP(context, "pelsaria", "phone_num");
		if (!TextUtils.isEmpty(phone)) {
			StringBuffer billIdList = new StringBuffer();
			StringBuffer invoiceIdList = new StringBuffer();
			StringBuffer invoiceStateList = new StringBuffer();
			// Only type 225 fills the three lists from updatebillList. Type 224 sends them empty.
			if (type == 225) {
				if (updatebillList.size() > 0) {
					for (Bill bill : updatebillList) {
						billIdList.append(bill.getId()).append(",");
						invoiceIdList.append(bill.getInvoiceId()).append(",");
						invoiceStateList.append(bill.getInvoiceState()).append(",");
					}
				}
			}
			try {
				JSONObject jsonUser = new JSONObject();// 请求参数，msgDetail
				jsonUser.put("accountName", phone);
				String codeList = billIdList.toString();
				String invoiceIds = invoiceIdList.toString();
				String invoiceStates = invoiceStateList.toString();
				// Each list loses its trailing comma, so the three comma-joined strings stay
				// aligned position by position.
				if (codeList.contains(",")) {
					codeList = codeList.substring(0, codeList.length() - 1);
				}
				if (invoiceIds.contains(",")) {
					invoiceIds = invoiceIds.substring(0, invoiceIds.length() - 1);
				}
				if (invoiceStates.contains(",")) {
					invoiceStates = invoiceStates.substring(0, invoiceStates.length() - 1);
				}
				jsonUser.put("listbillId", codeList);
				jsonUser.put("listinvoiceId", invoiceIds);
				jsonUser.put("listinvoiceState", invoiceStates);
				jsonUser.put("code", LocalInfoUtil.getValueFromSP(this, "pelsaria", "code"));
				JSONObject requestParam = new JSONObject();
				// msgDetail and function are wrapped together, encrypted with DesUtil, and posted
				// as the single "data" field.
				requestParam.put("msgDetail", jsonUser);
				requestParam.put("function", "40981");
				Log.e(InvoiceManageActivity.class.getName(), "getBillListInfo()提交的表单是" + requestParam.optString("function"));
				JSONObject paramsPost = new JSONObject();
				paramsPost.put("data", DesUtil.encrypt(requestParam.toString(), "YOUR_DES_KEY"));
				OkHttpUtil.postAsyn("http://service.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {
					@Override
					public void onError(Request request, Exception e) {
						Toast.makeText(getApplicationContext(), getString(R.string.net_connection_failed), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onResponse(String response) {
						Log.e(InvoiceManageActivity.class.getName(), "getBillListInfo() onResponse 返回的加密数据：" + response);
						try {
							JSONObject result = new JSONObject(DesUtil.decrypt(response, "YOUR_DES_KEY"));
							Log.e(InvoiceManageActivity.class.getName(), "getBillListInfo() onResponse 返回的解密数据：" + result.toString());
							// A function value ending in 1 is handled as success. Any other value
							// is read through resultInfor.
							if (result.getString("function").endsWith("1")) {
								JSONArray ja = result.getJSONObject("msgDetail").getJSONArray("billInfo");
								if (ja.length() > 0) {
									for (int i = 0; i < ja.length(); i++) {
										// Each returned bill is matched by id. Existing rows are
										// updated field by field and unknown ids are saved as new
										// rows, so the reply is merged into the table rather than
										// replacing it. A JSON-null listinvoiceId leaves the
										// stored invoice id as it was.
										Bill bill = MenuActivity.db.findFirst(Selector.from(Bill.class).where("id", "=",
												ja.getJSONObject(i).getString("listbillId")));
										if (bill != null) {
											if (!ja.getJSONObject(i).isNull("listinvoiceId")) {
												bill.setInvoiceId(ja.getJSONObject(i).getString("listinvoiceId"));
											}
											bill.setInvoiceState(
													Integer.valueOf(ja.getJSONObject(i).getString("listinvoiceState")));
											bill.setProductDate(ja.getJSONObject(i).getString("datetime"));
											bill.setProductMoney(ja.getJSONObject(i).getString("productMoney"));
											bill.setProductName(ja.getJSONObject(i).getString("productName"));
											MenuActivity.db.update(bill);
										} else {
											Bill newBill = new Bill();
											newBill.setId(ja.getJSONObject(i).getString("listbillId"));
											if (!ja.getJSONObject(i).isNull("listinvoiceId")) {
												newBill.setInvoiceId(ja.getJSONObject(i).getString("listinvoiceId"));
											}
											newBill.setInvoiceState(
													Integer.valueOf(ja.getJSONObject(i).getString("listinvoiceState")));
											newBill.setProductDate(ja.getJSONObject(i).getString("datetime"));
											newBill.setProductMoney(ja.getJSONObject(i).getString("productMoney"));
											newBill.setProductName(ja.getJSONObject(i).getString("productName"));
											MenuActivity.db.save(newBill);
										}
									}
								}
								// After a type 225 reply, the reported bills and the selection are
								// cleared. invoiceMoney was already zeroed in onActivityResult.
								if (type == 225) {
									updatebillList.clear();
									clickbillList.clear();
								}
								updateNoReqest();
							} else {
								String results = result.getJSONObject("msgDetail").getString("resultInfor");
								// When the message reports a login elsewhere, the text after its
								// first comma is passed to loginOut.
								if (results.indexOf("账号已在其他地方登入") != -1) {
									String logintime = results.split(",")[1];
									loginOut(logintime);
								}
							}
						} catch (JSONException e2) {
							e2.printStackTrace();
						} catch (IOException e2) {
							e2.printStackTrace();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}, paramsPost);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on the btninvoice request code, and only when an invoice id came back.
		if (requestCode == 0 && data != null) {
			String invoiccId = data.getStringExtra("invoiceId");
			if (invoiccId != null) {
				invoiceMoney = 0;
				textmoney.setText(String.valueOf(invoiceMoney));
				updatebillList = new ArrayList<Bill>();
				if (clickbillList.size() > 0) {
					// Each selected bill gets the new invoice id and state 1. getBillListInfo(225)
					// then sends their ids, invoice ids and states.
					for (int i = 0; i < clickbillList.size(); i++) {
						Bill bill = clickbillList.get(i);
						bill.setInvoiceId(invoiccId);
						bill.setInvoiceState(1);
						updatebillList.add(bill);
					}
				}
				getBillListInfo(225);
			}
		}
	}

}
