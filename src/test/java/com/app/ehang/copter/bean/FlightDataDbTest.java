package com.app.ehang.copter.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/** Flight records kept on the phone are found again the way UserFlightDataUtil queries them. */
@RunWith(RobolectricTestRunner.class)
public class FlightDataDbTest {

    @Test
    public void storedFlightsAreFoundByUploadStateNewestFirst() throws Exception {
        DbUtils db = DbUtils.create(RuntimeEnvironment.getApplication(), "copter.db");
        UserFlightDataDBGroup older = new UserFlightDataDBGroup().setFlightTime(new Date(1000)).setIsUpload(0);
        UserFlightDataDBGroup newer = new UserFlightDataDBGroup().setFlightTime(new Date(2000)).setIsUpload(2);
        UserFlightDataDBGroup uploaded = new UserFlightDataDBGroup().setFlightTime(new Date(3000)).setIsUpload(1);
        db.saveBindingId(older);
        db.saveBindingId(newer);
        db.saveBindingId(uploaded);
        assertTrue(older.getId() > 0 && newer.getId() > older.getId());

        // getUserFlightDataDBGroupNeedUpload: a WhereBuilder expression with its ordering
        List<UserFlightDataDBGroup> pending = db.findAll(Selector.from(UserFlightDataDBGroup.class)
                .where(WhereBuilder.b().expr("isUpload = 0 OR isUpload = 2 ORDER BY flightTime desc")));
        assertEquals(2, pending.size());
        assertEquals(newer.getId(), pending.get(0).getId());
        assertEquals(new Date(2000), pending.get(0).getFlightTime());
        assertEquals(older.getId(), pending.get(1).getId());

        // getLastIndexUserFlightData: the newest record of a group
        db.saveBindingId(new UserFlightDataDB().setGroupId(newer.getId()).setRecord("a").setAddTime(new Date(10)));
        db.saveBindingId(new UserFlightDataDB().setGroupId(newer.getId()).setRecord("b").setAddTime(new Date(20)));
        db.saveBindingId(new UserFlightDataDB().setGroupId(older.getId()).setRecord("c").setAddTime(new Date(30)));
        UserFlightDataDB last = db.findFirst(Selector.from(UserFlightDataDB.class)
                .where("groupId", "=", newer.getId()).orderBy("addTime", true).limit(1));
        assertEquals("b", last.getRecord());

        // once uploaded (updateUserFlightDataDBGroupStatus), a flight is no longer local
        db.update(newer.setIsUpload(1));
        List<UserFlightDataDBGroup> local = db.findAll(Selector.from(UserFlightDataDBGroup.class)
                .where("isUpload", "=", 0).or("isUpload", "=", 2).orderBy("flightTime", true));
        assertEquals(1, local.size());
        assertEquals(older.getId(), local.get(0).getId());
    }
}
