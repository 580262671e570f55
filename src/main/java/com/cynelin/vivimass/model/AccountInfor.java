/*
 * Holds an account's profile, session, limit and permission data as public fields, and every type
 * here renders itself as JSON by passing itself to a new Gson in toString. Gson writes each
 * non-static, non-null field, so fields that start as "" or as empty lists always appear in the
 * output, while unset String and object fields are left out. checkToken is the only logic, and it
 * reads just the isToken counter.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class AccountInfor {
	/**
	 * Starts as "" rather than null, so this key is always in the JSON; token, companyCode and the
	 * wallet fields below follow the same rule.
	 */
	public String pki3 = "";
	public int deviceId ;
	public String phoneToken;
	public String secssion;
	public int CynelinMH = 1;
	public String id;
	public String acc_name;
	public String diaChiDoanhNghiep;
	public String maSoThue;
	public String tenDoanhNghiep;
	public String accBank;
	public String nameAlias;
	public String imageBHYT;
	public String dsTKNhanThongBaoBienDongSoDu;
	public boolean coTKLienKet;
	public boolean vanTayMongMat = false;
	public boolean promotionStatus;
	public String token = "";
	public ObjectAddNewAccUsedInput tKRutTien;
	public String valueBHYT;
	public HanMucViDienTuCynelin hanMucViDienTuCynelin;
	public int isToken;
	public String idCard;
	public String roles;
	public double amount;
	public ResultHanMuc.ThongTinHanMuc hanMucGiaoDich;
	public String pass;
	public String passLogin;
	public String passTK;
	public String otpConfirm ;
	public String linkQR;
	public String linkQRHoaDon;
	public String phoneAuthenticate ;
	public String phone;
	public String email;
	public String avatar;
	public String home;
	public String seed;
	public String dateIdCard ;
	public String placeIdCard ;// 身份证办理地
	public String birthday ;//生日
	public KeyEncrypt keyEncrypt ;//加密相关
	public String linkFrontIdCard ;
	public String linkBackIdCard ;
	public int status;
	public int hienThiNoiDungThanhToanQR;
	public long timeLogin;
	public String linkSignature;
	public String companyName = "";
	public String companyCode = "";
	public String nameRepresent = "";
	public String imageCompany1 = "";
	public String imageCompany2 = "";
	public String walletLogin = "";
	public String walletLoginEmail = "";
	public String walletLoginName = "";
	/**
	 * Lists start empty, not null, so callers can add to them at once and an untouched list
	 * serializes as [].
	 */
	public ArrayList<String> dsVIDLK = new ArrayList<>();
	public int funcId;
	public int typeAuthenticate;
	public ArrayList<DsMcIdCongThanhToan> dsMcIdCongThanhToan = new ArrayList<>();
	public String dsLap = "";
	public String dsDuyet = "";
	public String walletId = "";
	public int appId;
	public int toTalGift;
	public double hanMucPki3;
	public double promotionTotal = 0;
	public ArrayList<DsMcIdCongThanhToan> dsQuyenNhanTinChoTheVId = new ArrayList<>();;
	public ArrayList<DsMcIdCongThanhToan> dsQuyenTaoYeuCauThanhToan = new ArrayList<>();
	public ArrayList<ObjectQuyenThaoTacTBTT> dsQuyenThaoTacTBTT = new ArrayList<>();

	@Override
	public String toString() {
		final Gson gson = new Gson();
		return gson.toJson(this);
	}

	/**
	 * Static nested, so it is built without an AccountInfor; it is the element type of
	 * dsMcIdCongThanhToan and of both permission lists below.
	 */
	public static class DsMcIdCongThanhToan{
		public String mcId;
		public String mcName;
		@Override
		public String toString() {
			final Gson gson = new Gson();
			return gson.toJson(this);
		}
	}

	public static class ObjectQuyenThaoTacTBTT{
		public String mcId;
		public int funcId;
		@Override
		public String toString() {
			final Gson gson = new Gson();
			return gson.toJson(this);
		}
	}

	/**
	 * Non-static inner class, so creating one needs an enclosing AccountInfor, as in account.new
	 * Roles(); RoleEntity, HanMucViDienTuCynelin, HanMucXacThuc and KeyEncrypt work the same way.
	 */
	public class Roles {
		public ArrayList<RoleEntity> list = new ArrayList<>();
		public int administrator;
		public Roles() {
		}

		@Override
		public String toString() {
			final Gson gson = new Gson();
			return gson.toJson(this);
		}
	}
	/**
	 * No accessors are declared for these private fields, so Gson fills and writes them by
	 * reflection.
	 */
	public class RoleEntity {

		private int funcId;
		private int nguoiLapGiaoDich;
		private int nguoiDuyetGiaoDich;
	}

	public class HanMucViDienTuCynelin {
		public String idOwner;
		public String companyCode;
		public int appId;
		public int typeAuthenticate;
		/**
		 * Null until assigned, so the JSON of a fresh instance has no dsHanMuc key.
		 */
		public List<HanMucXacThuc> dsHanMuc = null;
		@Override
		public String toString() {
			final Gson gson = new Gson();
			return gson.toJson(this);
		}
	}

	public class HanMucXacThuc {
		public String user ;
		public String id ;
		public double maxAmountTime ;
		//MAXAMOUNT TIME => LÀ HẠN MỨC MỖI LẦN
		public double maxAmountDay;
		//MAXAMOUNT_DAY => LÀ HẠN MỨC MỖI NGÀY
		public double amountTime = 0.0;
		/**
		 * Unlike the null fields, amountTime and amountDay start at 0.0 and are always written to
		 * the JSON.
		 */
		public double amountDay = 0.0;
		public long timeCreate ;
		public int level ;
		@Override
		public String toString() {
			final Gson gson = new Gson();
			return gson.toJson(this);
		}
	}


	public class KeyEncrypt {
		public String allKey;
		public String freFix;
		public long timeCreate;
		public long timeExpire;
		public int type;
		public KeyEncrypt() {
		}
		@Override
		public String toString() {
			final Gson gson = new Gson();
			return gson.toJson(this);
		}
	}

	/**
	 * 0 gives false; any other value, such as 1 or -1, gives true.
	 */
	public boolean checkToken(){
		return this.isToken == 0? false:true;
	}
}
